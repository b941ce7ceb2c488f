/*
 * Stand-in for a terminal (the desktop unit); the real device cannot be had here.
 *
 *   java stubs/TerminalStandIn.java <udpPort> [<host> <port> <sn> <type> <id>]
 *
 * On UDP it keeps a model name and 24 device settings, the video-in ones (16-23) read-only,
 * and answers each device-control packet (48 bytes or more) with a MODEL_INFO packet, after
 * taking the settings the packet sets. With the further arguments it also connects to utauthd
 * at host:port, sends connReq (sn, type, id and its UDP port), prints every message it
 * receives, sends each block typed on standard input (a message name, key=value lines, "end")
 * and answers each controlInf and apduInf with a controlRsp.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TerminalStandIn {

    static final int NUM_DEVS = 24;
    static final String model = "StandIn";
    static final short[] values = new short[NUM_DEVS];
    static int sequence;
    static PrintWriter out;

    static boolean readOnly(int i) {
        return i >= 16;
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < NUM_DEVS; i++) values[i] = (short) (10 * i);
        DatagramSocket udp = new DatagramSocket(Integer.parseInt(args[0]));
        System.out.println("terminal on UDP port " + udp.getLocalPort());
        new Thread(() -> devices(udp)).start();
        if (args.length < 6) return;
        Socket s = new Socket(args[1], Integer.parseInt(args[2]));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
        out = new PrintWriter(s.getOutputStream(), true);
        send("connReq\nsn=" + args[3] + "\ntype=" + args[4] + "\nid=" + args[5] + "\nport=" + udp.getLocalPort());
        new Thread(TerminalStandIn::console).start();
        String line, command = null, name = null;
        while ((line = in.readLine()) != null) {
            System.out.println(line);
            if (name == null) name = line;
            else if (line.startsWith("command=")) command = line.substring(8);
            else if (line.equals("end")) {
                if (name.equals("controlInf") || name.equals("apduInf"))
                    send("controlRsp\ncommand=" + command + "\nresult=ok");
                name = command = null;
            }
        }
        System.out.println("connection closed");
        System.exit(0);
    }

    static synchronized void send(String block) {
        out.println(block + "\nend");
    }

    /** Sends what is typed, a block at a time. */
    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            StringBuilder block = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().equals("end")) block.append(block.length() > 0 ? "\n" : "").append(line.trim());
                else if (block.length() > 0) {
                    send(block.toString());
                    block.setLength(0);
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }

    static void devices(DatagramSocket udp) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 48) continue;
                ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
                set(b.getShort(40), b.getShort(46));
                if (b.getShort(42) == 1 && p.getLength() >= 56) set(b.getShort(48), b.getShort(54));
                byte[] info = modelInfo();
                udp.send(new DatagramPacket(info, info.length, p.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("udp: " + e);
            }
        }
    }

    static synchronized void set(int i, short value) {
        if (i < 0 || i >= NUM_DEVS) return;
        if (readOnly(i)) {
            System.out.println("setting " + i + " is read-only, stays " + values[i]);
        } else {
            values[i] = value;
            System.out.println("setting " + i + " = " + value);
        }
    }

    /** Header (contract 1 at bytes 4-5), opcode 0xc6 at 16, name length at 22, name, count,
     *  read-only bitmap (MSB first), padding to an even offset, the settings. */
    static synchronized byte[] modelInfo() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(sequence++);
        d.writeShort(0);
        d.writeShort(1);
        d.write(new byte[10]);
        d.writeByte(0xc6);
        d.write(new byte[5]);
        d.writeByte(model.length());
        d.writeBytes(model);
        d.writeByte(NUM_DEVS);
        for (int i = 0; i < NUM_DEVS; i += 8) {
            int bits = 0;
            for (int j = 0; j < 8; j++) if (readOnly(i + j)) bits |= 0x80 >> j;
            d.writeByte(bits);
        }
        if (d.size() % 2 == 1) d.writeByte(0);
        for (short v : values) d.writeShort(v);
        return bytes.toByteArray();
    }
}
