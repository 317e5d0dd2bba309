package app.dns;

/**
 * DNS server settings read by the resolver. Mode 2 sends no error response; any other mode
 * answers a failed lookup with a name error.
 */
public class ServerSettings {
    private static int mode = 0;

    public static int getMode() {
        return mode;
    }
}
