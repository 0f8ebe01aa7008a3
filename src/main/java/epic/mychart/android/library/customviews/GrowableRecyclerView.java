/*
 * RecyclerView that installs its own vertical linear layout and reports scrolling to a single
 * listener. It tells the listener whether the first item is visible, and when a downward scroll
 * comes within five items of the end so that more rows can be loaded. The _loading and
 * _previousTotal pair allows one load request per growth of the item count, and resetStatus clears
 * them when the data starts over.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class GrowableRecyclerView extends RecyclerView
{
    //region Members
    private IOnScrollToTopBottomListener _callback;
    /**
     * The scroll listener queries this instance for positions and counts.
     */
    private LinearLayoutManager _linearLayoutManager;
    private Context _context;
    private int _firstVisibleItem, _visibleItemCount, _totalItemCount;

    /**
     * How many items from the end a downward scroll may come before onScrollToBottom fires.
     */
    private final int _visibleThreshold = 5;
    private int _previousTotal = 0;
    /**
     * Starts true so the first downward scroll with items present only records the total instead
     * of requesting more.
     */
    private boolean _loading = true;
    //endregion

    //region Constructor
    public GrowableRecyclerView(Context context)
    {
        super(context);
        _context = context;
        init();
    }

    public GrowableRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        init();
    }

    public GrowableRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        _context = context;
        init();
    }
    //endregion

    //region Methods - Private
    private void init()
    {
        _linearLayoutManager = new LinearLayoutManager(_context);
        setLayoutManager(_linearLayoutManager);
        addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                //Null check so we don't have to do it everywhere
                if (_callback == null)
                {
                    return;
                }

                // Retrieve first visible item if any
                _firstVisibleItem = _linearLayoutManager.findFirstVisibleItemPosition();
                // Runs on every scroll, up or down; an empty list gives -1 from the layout manager
                // and so counts as not on top.
                if (_firstVisibleItem == 0)
                {
                    _callback.onTop();
                }
                else
                {
                    _callback.notOnTop();
                }

                // User scrolled up, so we don't care about loading
                if (dy <= 0)
                {
                    return;
                }

                // How many items are displayed
                _visibleItemCount = recyclerView.getChildCount();

                // How many items are available
                _totalItemCount = _linearLayoutManager.getItemCount();

                // Is data loading?
                if (_loading && _totalItemCount > _previousTotal)
                {
                    // Data has updated!
                    _loading = false;
                    // Once the item count has risen above the recorded total, the earlier request
                    // counts as answered; if a load adds no items the count never rises, and no
                    // further request is made until resetStatus.
                    _previousTotal = _totalItemCount;
                }

                // Need more data; call the loader
                if (!_loading && (_firstVisibleItem + _visibleItemCount + _visibleThreshold) >= _totalItemCount)
                {
                    // For example with 12 as first visible, 4 shown and 20 in total, 12 + 4 + 5 =
                    // 21 reaches 20, so a load is requested and _loading then blocks repeats.
                    _callback.onScrollToBottom();
                    _loading = true;
                }
            }
        });
    }
    //endregion

    //region Methods - Public
    public void addOnScrollToTopBottomListener(IOnScrollToTopBottomListener _callback)
    {
        this._callback = _callback;
    }

    public void removeOnScrollToBottomListener()
    {
        _callback = null;
    }

    /**
     * Use when the list is cleared or replaced, so that the next growth is measured from zero.
     */
    public void resetStatus()
    {
        _previousTotal = 0;
        _loading = true;
    }
    //endregion

    //region Interfaces
    public interface IOnScrollToTopBottomListener
    {
        void notOnTop();
        void onTop();
        void onScrollToBottom();
    }
    //endregion

    //region Sub-Classes
    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public EmptyViewHolder(View v)
        {
            super(v);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder
    {
        public LoadingViewHolder(View v) { super(v); }
    }
    //endregion
}
