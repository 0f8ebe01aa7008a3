package epic.mychart.android.library.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose touch and arrow-key paging can be switched off; setCurrentItem in code still
 * works.
 */
public class LockingViewPager extends ViewPager
{
    private boolean isLocked = false;

    public LockingViewPager(Context context)
    {
        super(context);
    }

    public LockingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Method used to set a ViewPager's locked state.
     * @param isLocked boolean. 'true' sets the ViewPager to be locked (and unable to swipe to other pages) and
     *                 'false' (default) sets the ViewPager to be unlocked (and able to swipe to other pages).
     */
    public void setLocked(boolean isLocked)
    {
        this.isLocked = isLocked;
    }

    /**
     * Method used to check if the ViewPager is currently set to be locked.
     * @return boolean. 'true' if the ViewPager is locked and 'false' if it is not.
     */
    public boolean isLocked()
    {
        return isLocked;
    }

    /**
     * Returning false leaves swipes unconsumed while locked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isLocked())
        {
            return false;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Never intercepting while locked leaves every touch to the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (isLocked())
        {
            return false;
        }
        else
        {
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Blocks keyboard and arrow-key paging while locked.
     */
    @Override
    public boolean arrowScroll(int direction)
    {
        if (isLocked())
        {
            return false;
        }
        else
        {
            return super.arrowScroll(direction);
        }
    }
}
