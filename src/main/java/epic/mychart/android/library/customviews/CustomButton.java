package epic.mychart.android.library.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.Arrays;

/**
 * A button whose drawable state also carries a pseudo-enabled flag, so it can look disabled while
 * still taking clicks.
 */
public class CustomButton extends AppCompatButton
{
    private boolean _isPseudoEnabled = true;
    private static final int[] STATE_PSEUDO_ENABLED = 
    { R.attr.state_pseudoenabled };
    /**
     * The negative attribute id marks the state as absent when state lists match.
     */
    private static final int[] STATE_PSEUDO_DISABLED =
            { -R.attr.state_pseudoenabled };

    public CustomButton(Context context)
    {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public boolean isPseudoEnabled()
    {
        return _isPseudoEnabled;
    }

    /**
     * Sets the pseudo-enabled state of the button and calls `refreshDrawableState()` so the
     * drawable state is rebuilt.
     *
     * @param pseudoEnabled Whether or not to set the button as pseudo-enabled.
     */
    public void setPseudoEnabled(boolean pseudoEnabled)
    {
        _isPseudoEnabled = pseudoEnabled;
        refreshDrawableState();
    }

    /**
     * This override of `onCreateDrawableState` appends to the super-set drawable states a value
     * indicating whether the button is *pseudo-enabled*.  In addition, the existing drawable
     * state of "enabled" must be updated to reflect the status of pseudo-enabled.
     *
     * <p>
     * The list of states is retrieved from the super method with room for one more entry, and
     * either the `pseudo_enabled` attribute or `-pseudo_enabled` is merged into it depending on
     * the value of `_isPseudoEnabled` and whether the button is enabled. An entry holding the
     * opposite enabled state is then replaced by the matching one; if the array holds neither,
     * the matching enabled state is appended.
     * </p>
     *
     * @param extraSpace the amount of extra space to allocate
     * @return the resulting drawable array
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved for the pseudo state merged in below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        int enabledState;
        // Pseudo-enabled only when both flags hold. Otherwise state_enabled is reported as off, so
        // selectors draw the disabled look even though isEnabled() stays true.
        if (_isPseudoEnabled && isEnabled())
        {
            mergeDrawableStates(drawableState, STATE_PSEUDO_ENABLED);
            enabledState = android.R.attr.state_enabled;
        }
        else
        {
            mergeDrawableStates(drawableState, STATE_PSEUDO_DISABLED);
            enabledState = -android.R.attr.state_enabled;
        }

        boolean foundIt = false;
        for(int i = 0; i < drawableState.length; i++)
        {
            if(drawableState[i] == -enabledState)
            {
                drawableState[i] = enabledState;
                foundIt = true;
                break;
            }
            if(drawableState[i] == enabledState)
            {
                foundIt = true;
                break;
            }
        }
        if(!foundIt)
        {
            // Neither enabled entry was present, so the array grows by one to hold it.
            drawableState = Arrays.copyOf(drawableState, drawableState.length + 1);
            drawableState[drawableState.length - 1] = enabledState;
        }
        return drawableState;
    }
}
