package epic.mychart.android.library.custominterfaces;

import java.util.concurrent.atomic.AtomicBoolean;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Implemented by screens whose list loads more items, a page at a time, as the user scrolls to its end.
 */
public interface IGrowableList
{
    /**
     * Requests the next page of items.
     */
    void getNextPage();

    /**
     * @return The flag that is true while a page is being loaded.
     */
    AtomicBoolean getLoading();

    /**
     * Called just before the list grows.
     */
    void aboutToGrow();

    /**
     * @return The activity showing the list.
     */
    MyChartActivity getActivity();
}
