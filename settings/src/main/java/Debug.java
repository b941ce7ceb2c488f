/**
 * Debug printing to standard output, off until set_debug_string("yes").
 */
public class Debug {
    private static boolean debug = false;

    public static void set_debug_string(String s) {
        debug = "yes".equals(s);
    }

    public static void printme(String s) {
        if (debug) {
            System.out.println(s);
        }
    }
}
