package epic.mychart.android.library.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class CustomSpinner extends AppCompatSpinner
{
    /**
     * Called on every setSelection, even when the position does not change.
     */
    AdapterView.OnItemSelectedListener listener;
    IOnSpinnerEventsListener eListener;

    public interface IOnSpinnerEventsListener
    {
        void onSpinnerOpened();
        void onSpinnerClosed();
    }

    private boolean mOpened = false;

    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean performClick()
    {
        // Set before super opens the drop-down. Only closeEvent clears it, so callers must call
        // closeEvent when the list closes.
        mOpened = true;

        if (eListener != null)
        {
            eListener.onSpinnerOpened();
        }

        return super.performClick();
    }

    @Override
    public void setSelection(int position)
    {
        // The extra listener gets a null parent and view and an id of 0, so it may rely only on
        // position. It fires for setSelection calls made in code as well.
        super.setSelection(position);

        //This is the override which handles the case where the selected item is clicked from the
        //drop-down list

        //The normal selected listener does nothing if the position doesn't change
        if (listener != null)
        {
            //Pass this through to the normal selected listener, using the appropriate params.
            listener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener)
    {
        this.listener = listener;
    }

    public void setSpinnerEventsListener(IOnSpinnerEventsListener spinnerEventsListener)
    {
        eListener = spinnerEventsListener;
    }

    /**
     * Clears the opened flag and tells the events listener; the spinner never calls this on its
     * own.
     */
    public void closeEvent()
    {
        mOpened = false;

        if (eListener != null)
        {
            eListener.onSpinnerClosed();
        }
    }

    public boolean hasBeenOpened()
    {
        return mOpened;
    }
}
