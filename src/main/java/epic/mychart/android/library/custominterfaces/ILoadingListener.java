package epic.mychart.android.library.custominterfaces;

/**
 * Listens for the end of a loading operation.
 */
public interface ILoadingListener
{
    /**
     * Called once loading has finished.
     */
    void finishedLoading();
}
