package epic.mychart.android.library.custominterfaces;

/**
 * Defines an item that has a name to show.
 */
public interface INamedItem
{
    /**
     * @return The name of this item.
     */
    String getName();
}
