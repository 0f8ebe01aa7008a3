package epic.mychart.android.library.api.general;

import epic.mychart.android.library.general.DeepLinkManager;

/**
 * API layer class to facilitate the interaction between the app and the deep linking features of the MyChart for Android Library.
 */
@SuppressWarnings("unused")
public class WPAPIDeepLinkManager {
    private WPAPIDeepLinkManager() {
        // cannot instantiate; this is just a container for static methods
    }

    public interface IWPDeepLinkActionListener {
        /**
         * Allows implementer to handle a specific deep link in their application.
         * @return true if the url was handled, false otherwise
         */
        boolean onDeepLinkUrlInvoked(String url);
    }

    /**
     * The app's listener is wrapped in the library's internal interface. Its boolean return tells
     * the library whether the URL was handled. A null listener is only dereferenced when a deep
     * link is invoked.
     */
    public static void setDeepLinkActionListener(final IWPDeepLinkActionListener listener) {
        DeepLinkManager.setDeepLinkActionListener(new DeepLinkManager.IDeepLinkActionListener() {
            @Override
            public boolean onDeepLinkUrlInvoked(String url) {
                return listener.onDeepLinkUrlInvoked(url);
            }
        });
    }
}
