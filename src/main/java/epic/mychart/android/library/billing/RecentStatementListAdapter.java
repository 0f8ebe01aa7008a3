/*
 * Binds each Statement to a list row: the date is the title, the balance is shown as currency and
 * a read indicator shows viewed state. getHolder looks up the row's views once into a ViewHolder,
 * and setViewFromHolder fills them for each position. Unviewed statements get bold text and a
 * different accessibility description. The detail-security flag is fixed at construction and
 * changes every row the same way.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;
import epic.mychart.android.library.customviews.ReadIndicatorView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.List;

/**
 * RecentStatementListAdapter
 * <p/>
 * Adapter holding statement list data
 */
public class RecentStatementListAdapter extends ListItemAdapter<Statement> {

    /**
     * When false, rows are made clickable and their background removed in setViewFromHolder.
     */
    private final boolean hasStatementDetailSecurity;

    public RecentStatementListAdapter(Context context, int rowLayoutRef, List<Statement> items, boolean hasStatementDetailSecurity) {
        super(context, rowLayoutRef, items);

        this.hasStatementDetailSecurity = hasStatementDetailSecurity;
    }

    @Override
    protected Object getHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.readIndicator = (ReadIndicatorView) view.findViewById(R.id.StatementListItem_ReadIndicator);
        holder.title = (TextView) view.findViewById(R.id.StatementListItem_Title);
        holder.amount = (TextView) view.findViewById(R.id.StatementListItem_Amount);
        // The row itself is kept so its clickable state and background can be changed later.
        holder.convertView = view;

        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Statement item, Object view, Context context) {
        ViewHolder holder = (ViewHolder) view;

        // Rows are only changed when detail security is off; otherwise they keep the layout's own
        // settings.
        if (!hasStatementDetailSecurity) {
            holder.convertView.setClickable(true);
            holder.convertView.setBackgroundResource(0);
        }

        // The indicator is null-checked, so the row layout may omit it.
        if (holder.readIndicator != null) {
            holder.readIndicator.setIndicatorStyle(ReadIndicatorView.ReadIndicatorStyle.ENVELOPE);
            holder.readIndicator.setReadStatus(item.isViewed());
        }

        String dateString = DateUtil.dateToString(getContext(), item.getDate(), DateUtil.DateFormatType.MEDIUM);

        holder.title.setText(dateString);
        holder.title.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        // The date string is passed as the format argument to the chosen read or unread
        // description.
        int stringID = item.isViewed() ? R.string.wp_billing_voiceover_statement_title : R.string.wp_billing_voiceover_statement_title_unread;
        holder.title.setContentDescription(getContext().getString(stringID, dateString));

        holder.amount.setText(GenericUtil.getFormattedCurrency(item.getBalance()));
        holder.amount.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
    }


    /**
     * Caches view lookups for one row view so they are not repeated on every bind.
     */
    private static class ViewHolder {
        TextView title;
        TextView amount;
        ReadIndicatorView readIndicator;
        View convertView;
    }
}
