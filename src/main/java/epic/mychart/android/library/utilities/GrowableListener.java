package epic.mychart.android.library.utilities;

import android.widget.AbsListView;

import epic.mychart.android.library.custominterfaces.IGrowableList;

/**
 * Asks a growable list for its next page when the user scrolls near the end of the list.
 */
public class GrowableListener implements AbsListView.OnScrollListener {

    /**
     * The next page is asked for when no more than this many rows are left below the screen.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final IGrowableList _growableList;

    public GrowableListener(IGrowableList growableList) {
        _growableList = growableList;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0 || firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD < totalItemCount) {
            return;
        }
        // Only one page is loaded at a time; the list clears the flag when the page has arrived.
        if (_growableList.getLoading().compareAndSet(false, true)) {
            _growableList.aboutToGrow();
            _growableList.getNextPage();
        }
    }
}
