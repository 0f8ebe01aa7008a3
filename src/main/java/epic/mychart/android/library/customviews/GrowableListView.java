package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.utilities.GrowableListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ListView that grows a page at a time. Any number of scroll listeners can watch it: the
 * GrowableListener that asks for the next page, and others (such as a button that hides while the
 * list scrolls). Once the list is marked as done there is nothing more to load, and its
 * GrowableListeners are dropped.
 */
public class GrowableListView extends ListView
{
    //region Members
    private final List<AbsListView.OnScrollListener> _scrollListeners = new ArrayList<>();
    private boolean _done;
    //endregion

    //region Constructors
    public GrowableListView(Context context)
    {
        super(context);
        init();
    }

    public GrowableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GrowableListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }
    //endregion

    //region Methods - Private
    private void init()
    {
        // The list's only real listener hands each event on to the registered ones.
        super.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                for (AbsListView.OnScrollListener listener : new ArrayList<>(_scrollListeners))
                {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                for (AbsListView.OnScrollListener listener : new ArrayList<>(_scrollListeners))
                {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }
    //endregion

    //region Methods - Public
    /**
     * Adds a listener to the ones told about scrolling.
     */
    public void addOnScrollListener(AbsListView.OnScrollListener listener)
    {
        // A done list asks for no more pages.
        if (_done && listener instanceof GrowableListener)
        {
            return;
        }
        if (listener != null && !_scrollListeners.contains(listener))
        {
            _scrollListeners.add(listener);
        }
    }

    /**
     * Marks the list as fully loaded: no more pages are asked for.
     */
    public void markAsDone()
    {
        _done = true;
        Iterator<AbsListView.OnScrollListener> iterator = _scrollListeners.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next() instanceof GrowableListener)
            {
                iterator.remove();
            }
        }
    }
    //endregion

    //region Overrides
    /**
     * Replaces the registered listeners with the given one.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener)
    {
        _scrollListeners.clear();
        addOnScrollListener(listener);
    }
    //endregion
}
