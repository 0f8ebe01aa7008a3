/*
 * A DialogPreference that adds no behaviour of its own; its four constructors forward to the
 * matching super constructors, so the preference XML can inflate it with any mix of attributes,
 * style attribute and style resource.
 */
package epic.mychart.android.library.preferences;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class SimpleDialogPreference extends DialogPreference
{
    public SimpleDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SimpleDialogPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SimpleDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SimpleDialogPreference(Context context)
    {
        super(context);
    }

}
