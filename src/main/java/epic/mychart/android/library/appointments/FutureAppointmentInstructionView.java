package epic.mychart.android.library.appointments;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidApi;

/**
 * Shows instructions for an appointment: an optional title above the instruction text, which may
 * be HTML.
 */
public class FutureAppointmentInstructionView extends LinearLayout
{
    private final TextView _title;
    private final TextView _text;

    public FutureAppointmentInstructionView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) context.getResources().getDimension(R.dimen.wp_general_padding);
        setPadding(padding, padding, padding, padding);

        _title = new TextView(context);
        AndroidApi.setTextAppearance(context, _title, R.style.WP_Text_Title3);
        _title.setVisibility(View.GONE);
        addView(_title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _text = new TextView(context);
        addView(_text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows a title above the instructions.
     */
    public void setTitle(String title)
    {
        _title.setText(title);
        _title.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the instructions.
     *
     * @param text The instruction text.
     * @param isHtml Whether the text is HTML; its links can then be followed.
     */
    public void populate(String text, boolean isHtml)
    {
        if (isHtml)
        {
            _text.setText(Html.fromHtml(text));
            _text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            _text.setText(text);
        }
    }
}
