/*
 * Binds recent payments to list rows. getHolder looks up a row's date, amount and description
 * views once, and setViewFromHolder fills those views from the holder for each payment. The date
 * is formatted in DateUtil's MEDIUM style and the amount as currency by GenericUtil.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.List;

/**
 * RecentPaymentListAdapter
 * <p/>
 * Adapter holding recent payment list data: date, amount and how the payment was made.
 */
public class RecentPaymentListAdapter extends ListItemAdapter<RecentPayment> {

    public RecentPaymentListAdapter(Context context, int rowLayoutRef, List<RecentPayment> items) {
        super(context, rowLayoutRef, items);
    }

    @Override
    protected Object getHolder(View view) {
        // Keeps the row's three TextViews so that binding does not search the view tree again. The
        // row layout must hold all three IDs, or setText fails on a null view.
        ViewHolder holder = new ViewHolder();
        holder.date = (TextView) view.findViewById(R.id.RecentPaymentListItem_Date);
        holder.amount = (TextView) view.findViewById(R.id.RecentPaymentListItem_Amount);
        holder.description = (TextView) view.findViewById(R.id.RecentPaymentListItem_Description);
        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, RecentPayment item, Object view, Context context) {
        ViewHolder holder = (ViewHolder) view;
        holder.date.setText(DateUtil.dateToString(getContext(), item.getDate(), DateUtil.DateFormatType.MEDIUM));
        holder.amount.setText(GenericUtil.getFormattedCurrency(item.getAmount()));
        // A null or blank description hides its view. Otherwise the view is made visible again,
        // which matters when a reused row was hidden for an earlier payment.
        if (StringUtils.isNullOrWhiteSpace(item.getDescription())) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        }
    }

    private static class ViewHolder {
        TextView date;
        TextView amount;
        TextView description;
    }
}
