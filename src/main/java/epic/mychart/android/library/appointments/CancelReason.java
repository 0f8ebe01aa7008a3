package epic.mychart.android.library.appointments;

import epic.mychart.android.library.customobjects.Category;

/**
 * A reason the patient can give for cancelling an appointment: a {@link Category} (ID and name)
 * read from a CancelReason element.
 */
public class CancelReason extends Category
{
    /**
     * @return The ID sent back to the server with the cancellation.
     */
    public String getId()
    {
        return getID();
    }
}
