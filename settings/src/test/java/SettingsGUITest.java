import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SettingsGUI with host and port, against the terminal stand-in and against a terminal played
 * by the test.
 */
public class SettingsGUITest {

    static Process terminal;
    static BufferedReader output;
    static SettingsGUI gui;

    /** Starts a stand-in from the repository's root; its output merged. */
    static Process standIn(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, command, 1, args.length);
        return new ProcessBuilder(command).directory(new File("..")).redirectErrorStream(true).start();
    }

    static String firstNumber(Process p) throws Exception {
        // Strips all non-digits from the first line, so "terminal on UDP port 41234" yields
        // "41234".
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().replaceAll("\\D", "");
    }

    @BeforeClass
    public static void start() throws Exception {
        terminal = standIn("stubs/TerminalStandIn.java", "0");
        output = new BufferedReader(new InputStreamReader(terminal.getInputStream()));
        // Reads the port line through output rather than firstNumber, so that later lines stay in
        // the one reader awaitLine uses.
        gui = open("localhost", output.readLine().replaceAll("\\D", ""));
    }

    @AfterClass
    public static void stop() {
        terminal.destroy();
    }

    static SettingsGUI open(String... args) {
        // main builds and shows the window before returning, so the one frame not present before
        // is the new window.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SettingsGUI.main(args);
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f)) return (SettingsGUI) f;
        }
        throw new AssertionError("no window");
    }

    static void await(Callable<Boolean> check) throws Exception {
        while (!check.call()) Thread.sleep(100);
    }

    static void awaitLine(String line) throws Exception {
        while (!output.readLine().equals(line)) { }
    }

    static void slide(SettingsGUI g, int i, int value) throws Exception {
        // setValue fires the slider's change listener, which hands the value to DevControl.
        SwingUtilities.invokeAndWait(() -> g.sliders[i].setValue(value));
    }

    @Test(timeout = 30000)
    public void slidersTakeTheTerminalsValuesAndMoveThem() throws Exception {
        await(() -> gui.get_control_value(5) == 50 && gui.get_control_value(23) == 230);
        for (int i = 0; i < DevControl.NUM_DEVS; i++) assertEquals(i < 16, gui.sliders[i].isEnabled());
        slide(gui, 5, 77);
        awaitLine("setting 5 = 77");
    }

    @Test(timeout = 30000)
    public void refusedValueIsRetriedOnceThenTakenFromTheTerminal() throws Exception {
        await(() -> gui.get_control_value(17) == 170);
        slide(gui, 17, 77);
        awaitLine("setting 17 is read-only, stays 170");
        awaitLine("setting 17 is read-only, stays 170");
        await(() -> gui.get_control_value(17) == 170);
    }

    @Test(timeout = 30000)
    public void shortOrMalformedModelInfoChangesNothing() throws Exception {
        try (DatagramSocket fake = new DatagramSocket()) {
            SettingsGUI g = open("localhost", String.valueOf(fake.getLocalPort()));
            DatagramPacket query = new DatagramPacket(new byte[2048], 2048);
            // The GUI's first packet is its query; replies go back to its sender address.
            fake.receive(query);
            // Name length 100 overruns the 82-byte packet; the second is cut to 60 bytes, inside
            // the values at 34-81; the third is whole and marks setting 3 read-only, 0x10 being
            // bit 3 from the top.
            for (byte[] info : new byte[][] { modelInfo(100, 0x80), Arrays.copyOf(modelInfo(7, 0x80), 60),
                                              modelInfo(7, 0x10) }) {
                fake.send(new DatagramPacket(info, info.length, query.getSocketAddress()));
            }
            await(() -> g.get_control_value(23) == 230 && !g.sliders[3].isEnabled());  // greyed after the values
            assertTrue(g.sliders[0].isEnabled());
        }
    }

    @Test(timeout = 30000)
    public void unknownHostIsReportedAsATerminalThatDoesNotAnswer() throws Exception {
        SettingsGUI g = open("nosuchhost.invalid", "7");
        JLabel error = (JLabel) ((BorderLayout) g.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        String message = ResourceBundle.getBundle("SettingsGUI").getString("Errors.Connection.Desktop");
        await(() -> error.getText().equals(message));
    }

    /** A MODEL_INFO with the given name length byte and first read-only byte; values 10 * i. */
    static byte[] modelInfo(int nameLength, int readOnly) {
        ByteBuffer b = ByteBuffer.allocate(82);
        // Bytes 4-5 hold contract 1, byte 16 the opcode, byte 22 the name length; with the 7-byte
        // name at 23, the count lands at 30, the read-only bitmap at 31-33 and the 24 values at
        // 34-81.
        b.putShort(4, (short) 1).put(16, (byte) 0xc6).put(22, (byte) nameLength);
        b.position(23);
        b.put("StandIn".getBytes()).put((byte) DevControl.NUM_DEVS).put((byte) readOnly);
        b.position(34);
        for (int i = 0; i < DevControl.NUM_DEVS; i++) b.putShort((short) (10 * i));
        return b.array();
    }
}
