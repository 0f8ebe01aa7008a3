package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * The single-choice list of a {@link MessageRecipientDropdown}: one row per recipient, showing its
 * display name (PCP, office, list and out-of-contact formatting included).
 */
public class MessageRecipientAdapter extends ArrayAdapter<MessageRecipient>
{
    public MessageRecipientAdapter(Activity activity, List<MessageRecipient> recipients)
    {
        super(activity, R.layout.wp_single_choice_list_item, recipients);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getDisplayName());
        return row;
    }
}
