package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import epic.mychart.android.library.custominterfaces.IOnScrollChangedListener;

/**
 * HorizontalScrollView that reports every change of its scroll position to a listener.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView
{
    //region Members
    private IOnScrollChangedListener _onScrollChangedListener;
    //endregion

    //region Constructors
    public CustomHorizontalScrollView(Context context)
    {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    //region Methods - Public
    /**
     * Sets the listener told about scroll position changes; null removes it.
     */
    public void setOnScrollChangedListener(IOnScrollChangedListener listener)
    {
        _onScrollChangedListener = listener;
    }
    //endregion

    //region Overrides
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_onScrollChangedListener != null)
        {
            _onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
    //endregion
}
