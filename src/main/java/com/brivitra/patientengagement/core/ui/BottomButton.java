package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import epic.mychart.android.library.customviews.GrowableListView;

/**
 * A button that floats at the bottom of a screen over scrolling content. It slides out of the way
 * while the user scrolls the content down, and comes back when the user scrolls up or reaches the
 * end of the content. The content must leave room at its end so its last item can be read with
 * the button shown.
 */
public class BottomButton extends AppCompatButton {

    private static final long SLIDE_DURATION_IN_MILLIS = 200;

    /**
     * Distance (in pixels) the content must scroll in one direction before the button hides or
     * shows.
     */
    private int _scrollThreshold = 0;

    /**
     * Distance scrolled in the current direction since the button last hid or showed; positive
     * while scrolling down.
     */
    private int _scrolledDistance = 0;
    private boolean _isHidden = false;

    public BottomButton(Context context) {
        super(context);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides and shows the button as the recycler view scrolls.
     */
    public void setRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                onContentScrolled(dy, !view.canScrollVertically(1));
            }
        });
    }

    /**
     * Hides and shows the button as the scroll view scrolls.
     */
    public void setScrollView(@NonNull final ScrollView scrollView) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private int _lastScrollY = scrollView.getScrollY();

            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                int dy = scrollY - _lastScrollY;
                _lastScrollY = scrollY;
                if (dy != 0) {
                    onContentScrolled(dy, !scrollView.canScrollVertically(1));
                }
            }
        });
    }

    /**
     * Hides and shows the button as the list scrolls. This replaces the list's scroll listener.
     * @param listView The list the button floats over.
     * @param scrollThreshold The distance (in pixels) to scroll before the button hides or shows.
     */
    public void setListView(@NonNull ListView listView, int scrollThreshold) {
        _scrollThreshold = scrollThreshold;
        listView.setOnScrollListener(new ListScrollListener());
    }

    /**
     * Hides and shows the button as the growable list scrolls. The list's other scroll listeners
     * are kept.
     * @param growableListView The list the button floats over.
     * @param scrollThreshold The distance (in pixels) to scroll before the button hides or shows.
     */
    public void setGrowableListView(@NonNull GrowableListView growableListView, int scrollThreshold) {
        _scrollThreshold = scrollThreshold;
        growableListView.addOnScrollListener(new ListScrollListener());
    }

    /**
     * @param dy The distance scrolled; positive when the content moved towards its end.
     * @param isAtEnd True when the content cannot scroll further down.
     */
    private void onContentScrolled(int dy, boolean isAtEnd) {
        if (isAtEnd) {
            _scrolledDistance = 0;
            slide(false);
            return;
        }
        // Restart counting when the direction changes.
        if ((dy > 0) != (_scrolledDistance > 0)) {
            _scrolledDistance = 0;
        }
        _scrolledDistance += dy;
        if (Math.abs(_scrolledDistance) >= _scrollThreshold) {
            slide(_scrolledDistance > 0);
            _scrolledDistance = 0;
        }
    }

    private void slide(boolean hide) {
        if (hide == _isHidden) {
            return;
        }
        _isHidden = hide;
        float translation = 0;
        if (hide) {
            // Moves the button below the bottom edge, including its bottom margin.
            translation = getHeight();
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                translation += ((ViewGroup.MarginLayoutParams) params).bottomMargin;
            }
        }
        animate().cancel();
        animate().translationY(translation).setDuration(SLIDE_DURATION_IN_MILLIS).start();
    }

    /**
     * Works out how far a list scrolled from the position of its first visible row. When the first
     * visible row changes, the distance is taken from the rows' tops where the old row is still
     * known, else counted as a whole threshold in that direction.
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {
        private int _lastFirstVisibleItem = -1;
        private int _lastFirstItemTop = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (visibleItemCount == 0) {
                return;
            }
            View firstChild = view.getChildAt(0);
            int firstItemTop = firstChild != null ? firstChild.getTop() : 0;
            if (_lastFirstVisibleItem >= 0) {
                int dy;
                if (firstVisibleItem == _lastFirstVisibleItem) {
                    dy = _lastFirstItemTop - firstItemTop;
                } else {
                    dy = (firstVisibleItem > _lastFirstVisibleItem ? 1 : -1) * Math.max(_scrollThreshold, 1);
                }
                if (dy != 0) {
                    View lastChild = view.getChildAt(visibleItemCount - 1);
                    boolean isAtEnd = firstVisibleItem + visibleItemCount >= totalItemCount
                            && lastChild != null && lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
                    onContentScrolled(dy, isAtEnd);
                }
            }
            _lastFirstVisibleItem = firstVisibleItem;
            _lastFirstItemTop = firstItemTop;
        }
    }
}
