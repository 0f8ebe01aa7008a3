package epic.mychart.android.library.utilities;

/**
 * This class holds only static constants and cannot be instantiated. getVersion returns the fixed
 * VERSION string.
 */
public final class Secrets {

    //region Member variables

    private static final String VERSION="8.7";
    // placeholder key
    public static final byte[] SCRAMBLE_KEY = {48,48,48,48,48,48,48,48,45,48,48,48,48,45,48,48,48,48,45,48,48,48,48,45,48,48,48,48,48,48,48,48,48,48,48,48};

    //endregion

    //region Constructor

    private Secrets() {
        // hiding constructor since this should never be instantiated (only used as a static class)
    }

    //endregion

    //region Helper Methods

    public static String getVersion() {
        return VERSION;
    }

    //endregion
}
