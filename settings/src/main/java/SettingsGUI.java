import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The settings window: one slider a device setting of the terminal, driven by DevControl.
 *
 *   SettingsGUI [host port]
 *
 * With host and port it talks to the terminal there; without them, to the terminal of the
 * desktop's session.
 */
public class SettingsGUI extends JFrame {

    JSlider[] sliders = new JSlider[DevControl.NUM_DEVS];
    private JLabel error = new JLabel(" ");
    private ResourceBundle messages = ResourceBundle.getBundle("SettingsGUI");
    // set once DevControl is made; it sets sliders before that
    private volatile DevControl dev_control;

    public SettingsGUI() {
        super("Settings");
        JPanel panel = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < sliders.length; i++) {
            final int indx = i;
            sliders[i] = new JSlider(0, 255, 0);
            sliders[i].addChangeListener(e -> {
                if (dev_control != null) {
                    dev_control.gui_control_changed(indx, sliders[indx].getValue());
                }
            });
            panel.add(new JLabel("setting " + i));
            panel.add(sliders[i]);
        }
        add(panel, BorderLayout.CENTER);
        add(error, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        setVisible(true);
    }

    public void post_error(String key) {
        error.setText(messages.getString(key));
    }

    public void unpost_all_errors() {
        error.setText(" ");
    }

    public int get_control_value(int i) {
        return sliders[i].getValue();
    }

    public void set_control_value(int i, int v) {
        sliders[i].setValue(v);
    }

    public void set_control_state(int i, boolean enabled) {
        sliders[i].setEnabled(enabled);
    }

    public static void main(String[] args) {
        SettingsGUI gui = new SettingsGUI();
        if (args.length == 2) {
            gui.dev_control = new DevControl(gui, args[0], Integer.parseInt(args[1]));
        } else {
            gui.dev_control = new DevControl(gui, null, -1);
        }
    }
}
