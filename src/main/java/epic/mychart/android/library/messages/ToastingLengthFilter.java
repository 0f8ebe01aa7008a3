/*
 * Caps text length like InputFilter.LengthFilter, which still does the truncating, and also shows
 * a centered toast when an insertion would exceed the maximum. Built without a context, it acts as
 * a plain length filter.
 */
package epic.mychart.android.library.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

public class ToastingLengthFilter extends InputFilter.LengthFilter {

    private final int maxLength;
    private Toast toast;

    public ToastingLengthFilter(int max) {
        super(max);
        this.maxLength = max;
    }

    @SuppressLint("ShowToast")
    public ToastingLengthFilter(Context context, int max, String string) {
        super(max);
        this.maxLength = max;
        // The toast is created once and reused for every overflow.
        toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int sourceAdded = end - start;
        int destRemoved = dend - dstart;
        // Length after the edit, e.g. dest length 10 with 2 chars replaced by 4 gives 10 + 4 - 2 =
        // 12, over a max of 11.
        int resultLength = dest.length() + (sourceAdded - destRemoved);

        if (toast != null) {
            // Deletions add no characters, so they never toast.
            if (sourceAdded != 0
                    && resultLength > maxLength) {
                toast.show();
            }
        }
        return super.filter(source, start, end, dest, dstart, dend);
    }
}
