/*
 * A ViewPager whose swiping can be switched off. While not swipeable, both touch handlers return
 * false without passing the event to ViewPager, so the pager neither drags nor takes touches from
 * its children. Swiping starts off until setSwipeable(true).
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** View pager that can be toggled on and off to allow for swipes */
public class SwipeableToggleViewPager extends ViewPager
{
    private boolean _swipeable = false;

    public SwipeableToggleViewPager(Context context)
    {
        super(context);
    }

    public SwipeableToggleViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The && short-circuits, so ViewPager never sees the event while swiping is off.
        return isSwipeable() && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return isSwipeable() && super.onInterceptTouchEvent(event);
    }

    public void setSwipeable(boolean swipeable)
    {
        _swipeable = swipeable;
    }

    public boolean isSwipeable()
    {
        return _swipeable;
    }
}
