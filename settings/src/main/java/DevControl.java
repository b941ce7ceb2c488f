import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

public class DevControl extends Thread implements Observer {
    // these constants describe the newt update protocol
    static final int QUERY_LEN =           48;
    static final int NEWT_HEADER_LEN =     16;
    static final int EXTRA_SETTING_LEN =   8;
    static final int NUM_DEVS =            24;
    // these constants are newt opcodes
    static final int N_DAMAGE_REPAIR = 0xac000000;
    static final int N_DEVICE_CTRL =   0xd8000000;
    static final int N_MODEL_INFO =    0xc6000000;
    /**
     * Sequence numbers must fit in the low 24 bits left below an opcode byte.
     */
    static final int N_MAX_SEQ =       0x00ffffff;
    // constants needed to find status info in the query
    static final int N_KBD_STATE = 			0xc1000000;	// keyboard state
    static final int N_PTR_STATE = 			0xc2000000;	// pointer state
    static final int N_ACTIVE_REG_OBSOLETE = 	0xc3000000;
    // special setting indices passed to send_cmd
    static final int STATUS = -1;
    static final int PING = -2;
    static final int NONE = -3;
    // timing constants, in milliseconds
    static final int SOCKET_TIMEOUT = 1000;
    static final int SOCKET_RETRY_WAIT = 3000;
    static final int SEND_DEVCTL_INTERVAL = 5000;
    static final int SEND_PING_INTERVAL = 1000;
    static final int CHK_RESPONSES_INTERVAL = 1000;
    static final int MAX_RESPONSE_TIME = 3000;
    static final int NO_DEVCTL_TIMEOUT = 8000;

    /**
     * Per-setting state, indexed 0..NUM_DEVS-1. Field initializers run before the constructor
     * body, so the arrays exist when it fills them. Both last_val_sent slots start at -1.
     */
    class ModelInfo {
        public ModelInfo () {
            for (int i = 0; i < NUM_DEVS; i++) {
                send_to_newt_enabled[i] = true;
                newt_val[i] = 0;
                gui_val[i] = 0;
                last_val_sent[i][0] = -1;
                last_val_sent[i][1] = -1;
                last_sent_time[i] = 0;
            }
        }

        boolean got_initial_settings = false;
        String model_name;
        int num_settings;
        // these are indexed by number
        boolean[] read_only = new boolean[NUM_DEVS];
        boolean[] send_to_newt_enabled = new boolean[NUM_DEVS];
        short[] newt_val = new short[NUM_DEVS];
        short[] gui_val = new short[NUM_DEVS];
        short[][] last_val_sent = new short[NUM_DEVS][2];
        long[] last_sent_time = new long[NUM_DEVS];

        public void print () {
            for (int i = 0; i < num_settings; i++) {
                Debug.printme(i + " " + settings_names[i] + " " + read_only[i] + " " + newt_val[i]);
            }
        }
    }

    // set once the reader loop starts receiving
    private boolean reader_started = false;

    // the model info data structure
    private ModelInfo mi;

    private long  start_time;
    private long  last_outgoing_packet_time;
    private long  last_outgoing_devctl_time;
    private long  last_response_check_time;
    private long  last_incoming_devctl_time;
    private boolean connected;

    private boolean first_send = true;
    private volatile boolean do_poll = true;

    // variables used in constructing packet
    private int  header_sequence;
    private int  epoch;
    private int  cmd_sequence;
    private short contract;

    // so we know where to send packets to
    private boolean using_session;
    private Session session;
    
    // hold a reference to the main GUI so we can tell it to set slider values
    private SettingsGUI settings_gui;
    
    // socket to send/receive data on
    private DatagramSocket dsocket;

    // for overrides
    private String target_host;
    private int target_port;
    private InetAddress target_in_addr;
    
    // names of the settings, by index
    private String[] settings_names = {
        "mic_gain",          // 0
            "linein_l_gain",     // 1
            "linein_r_gain",     // 2
            "input_select",      // 3
            "sidetone_attn",     // 4
            "amp_volume",        // 5
            "amp_balance",       // 6
            "amp_treble",        // 7
            "amp_bass",          // 8
            "amp_out",           // 9
            "amp_mute",          // 10
            "amp_enhance",       // 11
            "mouse_thresh",      // 12
            "mouse_velocity",    // 13
            "disp_rez",          // 14
            "disp_blank",        // 15
            "vidin_select",      // 16
            "vidin_bright",      // 17
            "vidin_contrast",    // 18
            "vidin_color",       // 19
            "vidin_tint",        // 20
            "vidin_filter",      // 21
            "vidin_trap",        // 22
            "vidin_colorkill"    // 23
    };

    /**
     * settings_gui is assigned before initialize, which calls unpost_all_errors on it. The thread
     * starts last, after the target or session is set. With overrides, connected stays false;
     * send_cmd checks it only when using a session.
     */
    public DevControl(SettingsGUI main, String session_host, int port) {
        
        Debug.printme("in DevControl constructor");

	start_time = System.currentTimeMillis();
        // save a reference to the gui display widget
        settings_gui = main;

        connected = false;
        initialize();
        // if we have an overriding session, use it
        if ((session_host != null) && (port != -1)) {
    	    using_session = false;
    	    target_host = session_host;
    	    target_port = port;
    	    try {
        	target_in_addr = InetAddress.getByName(target_host);
    	    } catch (UnknownHostException e) {}
            Debug.printme("using overrides - " + target_host + " " + target_port);
        } else {
            Debug.printme("getting session info and connecting to session manager");
    	    using_session = true;
            session = new Session();
            session.addObserver(this);
            if (session.joined_session() == true) {
        	Debug.printme("joined session.");
        	session.print();
            } else {
        	Debug.printme("couldn't join");
        	settings_gui.post_error("Errors.Connection.SessionManager");
        	System.exit(0);
            }
            // mark as connected
            connected = true;
        }
        // start up the thread
        start();
    }
    
    /**
     * A new ModelInfo clears got_initial_settings and all pending send times, and the sequence
     * counters restart from zero.
     */
    private void initialize() {
        settings_gui.unpost_all_errors();
        // make a new model info struct
        mi = new ModelInfo();
        // re-initialize a bunch of things
        header_sequence 	= 0;
        epoch 			= 0;
        cmd_sequence 		= 0;
        contract 		= 0;
        last_outgoing_packet_time = 0;
	last_outgoing_devctl_time = 0;
        last_incoming_devctl_time = 0;
    }
    
    /**
     * The Session passes a String. "connect" resets all model state, so the next MODEL_INFO is
     * treated as the initial one. Any other message marks the connection down.
     */
    public void update(Observable o, Object arg) {
        String msg = (String)arg;
        Debug.printme("+++++ in DevControl::update (" + msg + ")");
        if (msg.equals("connect")) {
            initialize();
            connected = true;
            return;
        }
        connected = false;
    }
    
    /**
     * A which of -1 prints every setting; any other value prints only that index.
     */
    public void dump_a_rama(int which) {
        int start, stop;
        if (which == -1) {
            start = 0;
            stop = NUM_DEVS - 1;
        } else {
            start = which;
            stop = which;
        }
        Debug.printme("  indx \tsg \tenable \tgui \tnewt \tlval0 \tlval1 \tltime");
        for (int i = start; i <= stop; i++) {
            int slider_value = settings_gui.get_control_value(i);
            Debug.printme("  " + i + "\t" + slider_value + "\t" + mi.send_to_newt_enabled[i] +
                    "\t" + mi.gui_val[i] + "\t" + mi.newt_val[i] + "\t" +
                    mi.last_val_sent[i][0] + "\t" + mi.last_val_sent[i][1] + "\t" +
                    mi.last_sent_time[i]);
        }
    }
    
    public synchronized int get_newt_value(int setting) {
        return mi.newt_val[setting];
    }
    
    /**
     * This only clears the flag. run notices on its next pass and keeps running while replies are
     * pending.
     */
    public synchronized void poll_pause() {
            do_poll = false;
    }
    
    public synchronized void poll_continue() {
        do_poll = true;
        notifyAll();
    }

    // called when only one setting has changed
    public synchronized void gui_control_changed(int indx, int val) {
        Debug.printme("+++++ in DevControl::gui_control_changed (" + indx + ", " + val + ")");
        // if we haven't gotten our initial values yet, just return
        if (mi.got_initial_settings == false) return;
        // first record that the gui has received a value change
        mi.gui_val[indx] = (short)val;
        // check to see if the enable is set
        if (mi.send_to_newt_enabled[indx]) {
            // yes...check to see if the system values and the panel values differ
            if (mi.newt_val[indx] != mi.gui_val[indx]) {
                // they differ, so this call represents a control action
                Debug.printme("  gui_control_changed case 1 - sending " + val + " to newt");
                // temporarily disallow updates to the slider
                mi.send_to_newt_enabled[indx] = false;
                // send slider value to host system
                send_cmd(indx, mi.newt_val[indx], val, NONE, 0, 0);
            } else {
                // they're the same, so this call represents an external
                // setting of the slider in the gui changing, so just return
                Debug.printme("  gui_control_changed case 2 (programatic set) - not sending to newt");
            }
        } else {
            Debug.printme("  gui_control_changed case 3 (send disabled) - not sending to newt");
        }
    }
    
    // called when two settings are linked and have changed
    public synchronized void gui_control_changed(int indx, int val, int indx2, int val2) {
        Debug.printme("+++++ in DevControl::gui_control_changed (" + indx + ", " + val + ", " + indx2 + ", " + val2 + ")");
        // if we haven't gotten our initial values yet, just return
        if (mi.got_initial_settings == false) return;
        // first record that the gui has received value changes
        mi.gui_val[indx] = (short)val;
        mi.gui_val[indx2] = (short)val2;
        // check to see if the enable is the same for both settings
        if (mi.send_to_newt_enabled[indx] != mi.send_to_newt_enabled[indx2]) {
            Debug.printme("*** Enable flags differ for linked settings: " +
                    indx + "(" + mi.send_to_newt_enabled[indx] + ") " + 
                    indx2 + "(" + mi.send_to_newt_enabled[indx2] + ")"); 
        }
        int in_sync, in_sync2;
        if (mi.newt_val[indx] == mi.gui_val[indx]) {
            in_sync = 1;
        } else {
            in_sync = 0;
        }
        if (mi.newt_val[indx2] == mi.gui_val[indx2]){
            in_sync2 = 1;
        } else {
            in_sync2 = 0;
        }
        if ((val == val2) && (in_sync != in_sync2)) {
            Debug.printme("*** Sync state differs for linked settings:" +
                    "\n  mi.newt_val[" + indx + "] = " + mi.newt_val[indx] +
                    "\n  mi.gui_val[" + indx + "] = " + mi.gui_val[indx] +
                    "\n  mi.newt_val[" + indx2 + "] = " + mi.newt_val[indx2] +
                    "\n  mi.gui_val[" + indx2 + "] = " + mi.gui_val[indx2] + "\n");
        }
        // check to see if the enable is set
        if ((mi.send_to_newt_enabled[indx] == false) && 
                (mi.send_to_newt_enabled[indx2] == false)) {
            Debug.printme("  gui_control_changed case 3 (send disabled) - not sending to newt");
            return;
        }
        // check to see if newt and panel values differ
        if ((mi.newt_val[indx] == mi.gui_val[indx]) && 
                (mi.newt_val[indx2] == mi.gui_val[indx2])) {
            // they don't, so return
            Debug.printme("  gui_control_changed case 2 (programatic set) - not sending to newt");
            return;
        }
        Debug.printme("  gui_control_changed case 1 - sending " + val + " and " + 
                val2 + " to newt");
        // temporarily disallow updates from the slider
        mi.send_to_newt_enabled[indx] = false;
        mi.send_to_newt_enabled[indx2] = false;
        // call the writer, which must do appropriate conversions and make into message
        send_cmd(indx, mi.newt_val[indx], val, indx2, mi.newt_val[indx2], val2);
    }
    
    private synchronized void send_cmd(int indx, int newt_val, int gui_val, 
            int indx2, int newt_val2, int gui_val2) {
        if (indx >= 0) {
            Debug.printme("+++++ in DevControl::send_cmd (" + indx + ", " + newt_val + 
                    ", " + gui_val + ", " + indx2 + ", " + newt_val2 + 
                    ", " + gui_val2 + ")");
        }
        if (using_session) {
            if (!connected) {
                Debug.printme("session not connected 1...skipping");
                return;
            }
            if (!session.session_connected()) {
                Debug.printme("session not connected 2...skipping *****");
                return;
            }
        }
        // figure out how big the byte array needs to be
        ByteArrayOutputStream baos;
        // Sizes follow the layout written below. A ping is the 16-byte header alone. One setting
        // adds 12 bytes of damage repair, 8 of epoch and sequence and 12 of device control, giving
        // 48. A second setting adds 8 more, giving 56.
        if (indx == PING) {
            // this is a {QUERY,PING}
            baos = new ByteArrayOutputStream(NEWT_HEADER_LEN);
        } else if (indx2 == NONE) {
            // this is a {QUERY,DEVCTL}
            baos = new ByteArrayOutputStream(QUERY_LEN);
        } else {
            // this is a two-setting {QUERY,DEVCTL}
            baos = new ByteArrayOutputStream(QUERY_LEN + EXTRA_SETTING_LEN);
        }
        // create a dataoutputstream so we can write shorts and ints
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Epoch 0 is never sent; the first command after initialize goes out with epoch 1.
            if (epoch == 0) {
                epoch = 1;
            }
            // Sequence numbers are ORed into the low 24 bits of the opcodes, so cmd_sequence+2
            // must stay within N_MAX_SEQ. cmd_sequence only takes even values, so the largest used
            // is 0xfffffc, giving 0xfffffe in the device control word; at 0xfffffe it wraps to 0
            // and the epoch moves on.
            if (cmd_sequence >= (N_MAX_SEQ - 1)) {
                cmd_sequence = 0;
                epoch++;
            }
            // write a QUERY header (16 bytes):
            // short     sequence
            // short  destUID    unused
            // short  contract   taken from the last received packet
            // short  srcUID     unused
            // short  Protocol   always 1
            // byte   flags      always 0
            // byte   struct_val always 1
            // short  msg_len    always 32
            // short  unknown    always 0
            dos.writeShort(header_sequence);
            dos.writeShort(0);
            dos.writeShort(contract);
            dos.writeShort(0);
            dos.writeShort(1);
            dos.writeByte(0);
            dos.writeByte(1);
            dos.writeShort(32);
            dos.writeShort(0);
            // Only a PING skips the body. A STATUS query still sends a device
            // control block, with -1 written as 0xffff in the setting field.
            if (indx != PING) {
                // write an AC0000xx damage repair
                dos.writeInt(N_DAMAGE_REPAIR | (cmd_sequence+1));
                dos.writeInt(0);
                dos.writeInt(0);
            }
            // write an epoch and sequence
            if (indx != PING) {
                dos.writeInt(epoch);
                dos.writeInt(cmd_sequence);
            }
            // write a D80000xx device control
            if (indx != PING) {
                dos.writeInt(N_DEVICE_CTRL | (cmd_sequence+2));
                dos.writeShort(indx);
                if (indx2 == NONE) {
                    // flags = 0, just updating the first setting
                    dos.writeShort(0);
                } else {
                    // flags = 1, updating two settings
                    dos.writeShort(1);
                }
                dos.writeShort(newt_val);
                dos.writeShort(gui_val);
            }
            // if we're doing two settings, write extra setting info
            if (indx2 != NONE) {
                dos.writeShort(indx2);
                dos.writeShort(0);
                dos.writeShort(newt_val2);
                dos.writeShort(gui_val2);
            }
            
            // send the packet
            byte[] data = baos.toByteArray();
            InetAddress addr;
            int port;
            if (using_session) {
                if (session.session_connected() == false) {
                    Debug.printme("WHOA! session's not connected right now!");
                }
                port = session.desktop_port();
                addr = session.desktop_inet_addr();
            } else {
                addr = target_in_addr;
                port = target_port;
            }
            // an override host that did not resolve, or a desktop that just disconnected
            if (addr == null) {
                Debug.printme("no address to send to...skipping");
                return;
            }
            DatagramPacket pkt = new DatagramPacket(data, data.length, addr, port);
            dsocket.send(pkt);
            last_outgoing_packet_time = System.currentTimeMillis();
	    // A ping counts only as outgoing traffic. Status queries and setting commands also reset
	    // the timer run uses to schedule the next status query.
	    if (indx >= STATUS) {
    	        last_outgoing_devctl_time = last_outgoing_packet_time;
	    }

	    // The previous value moves to slot 1 before the new one goes into slot 0. find_info
	    // compares the two slots to tell a repeated send of one value from a first send.
	    if (indx >= 0) {
    	        mi.last_val_sent[indx][1] = mi.last_val_sent[indx][0];
    	        mi.last_val_sent[indx][0] = (short)gui_val;
    	        // A nonzero send time marks the setting as awaiting a reply.
    	        // check_for_missing_responses resends after MAX_RESPONSE_TIME until a MODEL_INFO
    	        // clears it.
    	        mi.last_sent_time[indx] = System.currentTimeMillis();
            }
	    if (indx2 >= 0) {
    	        mi.last_val_sent[indx2][1] = mi.last_val_sent[indx2][0];
    	        mi.last_val_sent[indx2][0] = (short)gui_val2;
    	        mi.last_sent_time[indx2] = System.currentTimeMillis();
            }

	    // increment command and header sequence numbers
	    if (indx != PING) {
		// Each command uses two sequence numbers, +1 for damage repair and +2 for device control,
		// so the next command starts two higher.
		cmd_sequence += 2;
	    }
	    header_sequence++;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for packets find_info should parse and true for ones to skip. Packets no
     * longer than the header are skipped, as are opcodes 0xc1, 0xc2 and 0xc3. Every other opcode
     * reaches find_info, which keeps only MODEL_INFO.
     */
    private boolean filter_message(byte[] data, int len) {

	// if it's not QUERY-like, return true and the code will skip examination

	if (len <= NEWT_HEADER_LEN) {
	    return true;
	}

	// look at opcode and return true if it's not of interest

	int opcode = 0xff & data[NEWT_HEADER_LEN];
	if (opcode != 0xc1 && opcode != 0xc2 && opcode != 0xc3) {
	    return false;
	}

	return true;
    }

    // masks off the top bit of the value for settings 0 and 16

    private short adjust_value(int i, int in_val) {
	int out_val;
	// Example: 0x8005 becomes 5. Other settings pass through unchanged.
	if (i == 0 || i == 16) {
	    out_val = in_val & 0x7fff;
	} else {
	    out_val = in_val;
	}
	return (short)out_val;
    }

    /**
     * Parses a MODEL_INFO message. After the 16-byte header come a name length byte at offset 22,
     * the name, a settings-count byte, a read-only bitmap of num_settings/8 bytes, padding to an
     * even offset, then NUM_DEVS big-endian shorts. Example: a 5-character name sits at 23..27,
     * the count at 28, a 24-setting bitmap at 29..31 and values at 32..79, so the packet needs at
     * least 80 bytes.
     */
    private synchronized void find_info(byte[] data, int len) {
	int i;

	if (using_session) {
	    if (connected == false) {
    		Debug.printme("***** we're not connected!!");
	    }
	}
	if (len <= NEWT_HEADER_LEN) {
	    // packet is pretty useless, just return
	    return;
	}
	
	// we only look to change settings upon receipt of certain messages
	
	int opcode = 0xff & data[NEWT_HEADER_LEN];
	if (opcode != 0xc6) {
	    // this is not a MODEL_INFO message, just return
	    return;
	}

	// get number of characters in name
	int model_namelen_offset = NEWT_HEADER_LEN + 6;
	if (model_namelen_offset >= len) {
	    return;
	}
	int model_namelen = data[model_namelen_offset];
	// A name running to or past the end is rejected, which also keeps the settings-count byte
	// after it inside the packet. The length byte is signed, so values above 127 read as negative
	// and are rejected too.
	if (model_namelen < 0 || model_namelen_offset + 1 + model_namelen >= len) {
	    return;
	}

	// This is set once the message passes these checks, even if the settings block later proves
	// short. Once it is nonzero, run stops waiting to post the desktop error.
	last_incoming_devctl_time = System.currentTimeMillis();

	// Any MODEL_INFO counts as a reply for every setting, so all pending resend timers are cleared
	// before the values are parsed.
	clear_all_times();
	
    	// if this is the initial info message, grab the names,
	// read-only status, and settings and write them to the model info struct
	
	if (!mi.got_initial_settings) {

	    // handle name
	    int name_offset = model_namelen_offset + 1;
	    Debug.printme("MMMMMM name begins at offset " + name_offset);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(model_namelen + 1);
	    baos.write(data, name_offset, model_namelen);
	    mi.model_name = baos.toString();
	    Debug.printme("MMMMMM model_name is " + mi.model_name);

	    // handle number of settings
	    int num_offset = name_offset + model_namelen;
	    int num_settings = data[num_offset];
	    if (num_settings < 0 || num_settings > NUM_DEVS) {
		return;
	    }
	    
	    int ro_offset = num_offset + 1;
	    int settings_offset = ro_offset + (num_settings / 8);
	    Debug.printme("MMMMMM settings begin at offset " + settings_offset);
	    // Values start on an even offset, so an odd offset is rounded up by one.
	    if ((settings_offset & 0x1) == 1) {
		settings_offset++;
	    }
	    Debug.printme("MMMMMM settings begin at offset " + settings_offset);
	    if (settings_offset + (NUM_DEVS * 2) > len) {
		return;
	    }
	    // This is stored only after all bounds checks pass. An invalid first message leaves
	    // got_initial_settings false, so the next one is parsed afresh.
	    mi.num_settings = num_settings;
	    
	    // handle read-only bitmap
	    extract_read_only_bits(data, ro_offset, mi.num_settings);
	    
	    // handle initial settings
	    for (i = 0; i < NUM_DEVS; i++) {
		short val = build_short(data[settings_offset + (i*2)],
			data[settings_offset + (i*2) + 1]);
		mi.newt_val[i] = adjust_value(i, val);
	    }
            // This is set before the GUI is updated because set_control_value calls back into
            // gui_control_changed, which returns early unless it is true. newt_val already holds
            // the same value, so the callback only records gui_val and sends nothing.
            mi.got_initial_settings = true;
	    
	    // initialize gui based on settings
	    for (i = 0; i < NUM_DEVS; i++) {
		settings_gui.set_control_value(i, mi.newt_val[i]);
	    }

	    // turn certain sliders off (set them to read_only)
	    for (i = 0; i < NUM_DEVS; i++) {
		if (mi.read_only[i]) {
		    // set them read-only
		    settings_gui.set_control_state(i, false);
		}
	    }
	    
	} else {
	    
	    Debug.printme("+++++ in DevControl::find_info () - got subsequent MODEL_INFO");

	    // if this is a regular message updating settings,
	    // find out which ones changed and write them to the model info struct

	    int settings_offset = NEWT_HEADER_LEN + 7 + model_namelen + 
	        1 + (mi.num_settings/8);
	    if ((settings_offset & 0x1) == 1) {
		settings_offset++;
	    }
	    if (settings_offset + (NUM_DEVS * 2) > len) {
		return;
	    }
	    
	    for (i = 0; i < NUM_DEVS; i++) {
		short incoming = build_short(data[settings_offset + (i*2)],
			data[settings_offset + (i*2) + 1]);
		incoming = adjust_value(i, incoming);
		// now process the incoming value, which requires
		// looking at how we set this slider last
		
		if (mi.send_to_newt_enabled[i]) {
		    if (incoming != mi.newt_val[i]) {
			Debug.printme("  setting " + i + ": CASE 1 - " + 
			"currently enabled, so msg " +
			"must be external...setting slider to " + incoming);
			// newt_val is updated before the slider moves so the resulting gui_control_changed
			// callback sees equal values and does not echo the change back.
			mi.newt_val[i] = incoming;
			// set the slider on the gui, which will cause a callback
			settings_gui.set_control_value(i, incoming);
		    }
		} else {
		    Debug.printme("  not enabled, doing compare");
		    // The device now reports what the GUI asked for, so the command is complete and the
		    // setting accepts GUI changes again.
		    if (mi.gui_val[i] == incoming) {
			// incoming value equals gui, so housekeep and turn send enabled on
			mi.send_to_newt_enabled[i] = true;
			mi.newt_val[i] = incoming;
			Debug.printme("  setting " + i + ": CASE 2 - " + 
				"incoming value = gui value, turning enable on");
			Debug.printme("|");
			Debug.printme("|");
		    } else {
			Debug.printme("  incoming value (" + incoming + 
			    ") != gui value (" + mi.gui_val[i] + ")");
			// The device repeated its previous value instead of taking ours. If the last two sends
			// carried the same value, it has already been retried once. In that case the device
			// value is accepted and the slider moved to it, rather than retrying forever.
			if (mi.newt_val[i] == incoming) {
			    Debug.printme("  setting " + i + ": CASE 3a - " +
			        "we got the same value twice in a row");
			    if (mi.last_val_sent[i][0] ==
				    mi.last_val_sent[i][1]) {
				Debug.printme("    BOUNCE!");
				Debug.printme("      mi.last_val_sent[" + i + "][0] = " + 
					mi.last_val_sent[i][0] + "\n" +
					"      mi.last_val_sent[" + i + "][1] = " + 
					mi.last_val_sent[i][1] + "\n" +
					"      mi.newt_val[" + i + "] = " + 
					mi.newt_val[i] + "\n" +
					"      value = " + incoming);
				// set mi.newt_val[i] to value, turn enable on,
				// set the slider on the gui, and disp info
				mi.newt_val[i] = incoming;
				mi.send_to_newt_enabled[i] = true;
				settings_gui.set_control_value(i, incoming);
			    } else {
				// last_val_sent[0] != last_val_sent[1]
				Debug.printme("    TRYING AGAIN, sending " + mi.gui_val[i]);
                                // Resending shifts last_val_sent, so if the device refuses this
                                // value again the two slots match and the next repeat is accepted.
                                send_cmd(i, incoming, mi.gui_val[i], NONE, 0, 0);
				mi.newt_val[i] = incoming;
			    }
			} else {
			    // we didn't get the same value twice in a row
			    Debug.printme("    CATCH-UP, sending " + mi.gui_val[i]);
                            send_cmd(i, incoming, mi.gui_val[i], NONE, 0, 0);
			    mi.newt_val[i] = incoming;
			}
		    }
		}
	    }
	}
    }

    /**
     * For bitndx 7 the mask is (byte)128 = -128. A set bit also gives -128 after the byte cast, so
     * the division still yields 1. Example: rawval 0xa0 tests true for bits 7 and 5 only.
     */
    private boolean is_bit_set (byte rawval, int bitndx) {

	byte mask;
		
	// test bit bitndx of rawval (bit 7 is the MSB) and return status
	
	mask = (byte)Math.pow(2, bitndx);
	if ((byte)(rawval & mask)/mask == 1) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Bits are taken MSB first: setting 0 is bit 7 of the first byte, setting 7 is bit 0, and
     * setting 8 is bit 7 of the next byte.
     */
    private void extract_read_only_bits(byte[] data, int offset, int num_devs) {

	int i, bit_position, byte_position;

	// wade through accumulated data and determine
	// within each byte which are read-only
	
	bit_position = 7;
	byte_position = 0;
	for (i = 0; i < num_devs; i++) {
	    mi.read_only[i] = is_bit_set(data[offset + byte_position], bit_position);
	    Debug.printme("%%% mi.read_only[" + i + "] = " + mi.read_only[i]);
	    // check and see if we need to grab another byte
	    if (bit_position == 0) {
		bit_position = 7;
		byte_position++;
	    } else {
		bit_position--;
	    }
	}
    }

    /**
     * Big-endian: bytes 0x01, 0x2c give 300. Results at or above 0x8000 come out negative as a
     * short.
     */
    private short build_short(byte b1, byte b2) {
	return (short)((0x000000ff&b1)*256+(0x000000ff&b2));
    }

    private void print_packet(char c, byte[] data, int len) {
        int i, j = 0;

	Debug.printme("---------------------------------");
	for (i = 0; i < len; i+= 4, j++) {
	    Debug.printme(c + " " + j + "   | " + (data[i] & 0xff) + " | " + (data[i+1] & 0xff) + " | " + (data[i+2] & 0xff) + " | " + (data[i+3] & 0xff) + " | " );
	}
    }

    private void clear_all_times() {
        int i;
	for (i = 0; i < NUM_DEVS; i++) {
    	    mi.last_sent_time[i] = 0;
	}
    }

    /**
     * Returns true while any setting still awaits a reply. A timed-out setting is resent with its
     * last sent value, which restarts its timer and makes both last_val_sent slots equal. A
     * further refusal can then end with find_info accepting the device value.
     */
    private boolean check_for_missing_responses() {
        int i;
	long time = System.currentTimeMillis();
        boolean response_pending = false;

	for (i = 0; i < NUM_DEVS; i++) {
	    if (mi.last_sent_time[i] != 0) {
                response_pending = true;
		if (time > (mi.last_sent_time[i] + MAX_RESPONSE_TIME)) {
		    Debug.printme("TIMEOUT waiting for response on setting " + i);
		    Debug.printme("  last was " + mi.last_val_sent[i][0]);
		    send_cmd(i, mi.newt_val[i], mi.last_val_sent[i][0], NONE, 0, 0);
		}
	    }
	}
    	last_response_check_time = System.currentTimeMillis();

        return response_pending;
    }
    
    /**
     * Each pass runs the resend check at most once per CHK_RESPONSES_INTERVAL. It sends a status
     * query every SEND_DEVCTL_INTERVAL, or a ping after SEND_PING_INTERVAL without outgoing
     * traffic, then blocks up to SOCKET_TIMEOUT for a packet. After a timeout it sleeps
     * SOCKET_RETRY_WAIT more, so a silent link loops about every 4 seconds.
     */
    public void run() {
        int len = 2048;
        byte[] data = new byte[len];
        DatagramPacket pkt;
        int displayed_err = 0;
	boolean response_pending = false;
	
        Debug.printme("in run");
        Thread.currentThread().setName("DevControl");
        
        // datagram socket for send and receive
        try {
            // gui_control_changed does nothing until got_initial_settings is set, and only a
            // packet received on this socket sets it, so no command is built before the socket
            // exists.
            dsocket = new DatagramSocket();
            dsocket.setSoTimeout(SOCKET_TIMEOUT);
        } catch (SocketException e) { 
            e.printStackTrace(); 
        }

        while (true) {

	    // Kept from the last check on the passes that skip it.
	    long now = System.currentTimeMillis();
	    if (now > last_response_check_time + CHK_RESPONSES_INTERVAL) {
                Debug.printme("RRR check");
	        response_pending = check_for_missing_responses();
	    }

	    // while polling is paused, wait unless responses are still pending
	    if (!response_pending && (do_poll == false)) {
		// Waits on this object's monitor; poll_continue sets do_poll and calls notifyAll on the
		// same object.
		synchronized(this) {
		    while (do_poll == false) {
    			try {
			    wait();
			} catch (Exception e) {}
		    }
		}
	    }

	    // once we have the lock again, keep going...
	    if (do_poll == false) {
                Debug.printme("quiescent");
	    } else if (now > last_outgoing_devctl_time + SEND_DEVCTL_INTERVAL) {
                Debug.printme("RRR devctl");
                send_cmd(STATUS, 0, 0, NONE, 0, 0);		// device info query 
	    } else if (now > last_outgoing_packet_time + SEND_PING_INTERVAL) {
                Debug.printme("RRR ping");
                send_cmd(PING, 0, 0, NONE, 0, 0);		// ping
	    }

	    // see if we've timed out without receiving any incoming MODEL_INFO responses
	    if (	( last_incoming_devctl_time == 0 ) &&
			( displayed_err == 0 ) 			) {
    	        if (using_session) {
		    if (now > session.get_connect_time() + NO_DEVCTL_TIMEOUT) {
			settings_gui.post_error("Errors.Connection.Desktop");
			displayed_err = 1;
                    }
                } else {
		    if (now > start_time + NO_DEVCTL_TIMEOUT) {
			settings_gui.post_error("Errors.Connection.Desktop");
			displayed_err = 1;
                    }
                }
            }

	    pkt = new DatagramPacket(data, data.length);

	    // now call on the udp socket to receive data from the destination port;
    	    // the receive times out after SOCKET_TIMEOUT ms
	    try {
	        reader_started = true;
	        dsocket.receive(pkt);
	        data = pkt.getData();
		if (pkt.getLength() >= NEWT_HEADER_LEN) {
		    // Every packet of header length or more updates contract from bytes 4-5, and send_cmd
		    // echoes it in the next header.
		    contract = build_short(data[4], data[5]);
		    if (contract != 1) {
			Debug.printme("HEY!! received contract = " + contract);
		    }
		}
		if (filter_message(data, pkt.getLength()) == false) {
	    	    find_info(data, pkt.getLength());
		}
	    } catch (InterruptedIOException e) {
                Debug.printme("RRR received timed out");
		try {
		    Thread.sleep(SOCKET_RETRY_WAIT);
		} catch (InterruptedException e1) {
		    e1.printStackTrace();
		}
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    }
        }
    }
}
