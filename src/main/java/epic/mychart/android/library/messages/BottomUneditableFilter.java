package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An input filter that keeps the end of the text from being changed, such as the quoted original
 * message at the bottom of a reply. Text may still be typed right before the protected block.
 */
public class BottomUneditableFilter implements InputFilter
{
    /**
     * The protected block is the last _lastIndex + 1 characters of the text.
     */
    private final int _lastIndex;

    /**
     * @param lastIndex One less than the number of characters at the end of the text to protect.
     */
    public BottomUneditableFilter(int lastIndex)
    {
        _lastIndex = lastIndex;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        int protectedStart = dest.length() - (_lastIndex + 1);

        // An insertion at the start of the block goes before it; anything that would replace or
        // remove a protected character, or insert inside the block, keeps the existing text.
        if (dstart > protectedStart || dend > protectedStart)
        {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
