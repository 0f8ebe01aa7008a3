package epic.mychart.android.library.api.user;

import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

public final class WPAPIUserManager
{
    /**
     * Private constructor so it may not be instantiated. Static class.
     */
    private WPAPIUserManager()
    {
    }


    /**
     * Returns true if the current user is logged in.
     * @return True if the current user is logged in
     */
    public static boolean isLoggedIn()
    {
        // Uses the same login check as the other API entry points, so they all agree on login
        // state.
        return GenericUtil.isLoggedIn();
    }


    /**
     * Returns the current user, or null if no user is currently selected.
     * @return The current user, or null if no user is currently selected.
     */
    public static IWPUser getUser()
    {
        // No user selected yields null, so callers must check before use.
        return Session.getUser();
    }
}
