package epic.mychart.android.library.custominterfaces;

/**
 * Defines an item that has a name to show in a list.
 */
public interface INamedListItem
{
    /**
     * @return The text shown for this item in a list.
     */
    String getListDisplayName();
}
