package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.IntentUtil;

/**
 * This class will launch a url when clicked.
 */
public class BrowserSpan extends ClickableSpan
{
    private final String _address;

    /**
     * Initializes a new instance.
     * @param address The desired address of the browser span.
     */
    BrowserSpan(String address)
    {
        _address = address;
    }

    @Override
    public void onClick(View widget)
    {
        Context c = widget.getContext();
        Intent intent = IntentUtil.getBrowserIntent(_address);
        // startActivity throws when no app can handle the intent. The catch shows a short message
        // instead of letting the click crash.
        try
        {
            c.startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(c, R.string.wp_browserspan_cannotlaunch, Toast.LENGTH_SHORT)
                 .show();
        }
    }
}
