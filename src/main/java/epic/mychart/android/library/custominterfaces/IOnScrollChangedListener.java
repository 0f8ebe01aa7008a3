package epic.mychart.android.library.custominterfaces;

/**
 * Listens for the scroll position of a view to change.
 */
public interface IOnScrollChangedListener
{
    /**
     * Called when the view has scrolled.
     * @param scrollX The new horizontal scroll position.
     * @param scrollY The new vertical scroll position.
     * @param oldX The previous horizontal scroll position.
     * @param oldY The previous vertical scroll position.
     */
    void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY);
}
