package epic.mychart.android.library.api.user;

/**
 * The interface for the user logged in to the MyChart Library.
 */
public interface IWPUser {

    /**
     * Gets the user's account ID.
     *
     * @return The user's account identifier
     */
    String getAccountId();

    /**
     * Gets the user's name.
     *
     * @return The user's name
     */
    String getName();
}
