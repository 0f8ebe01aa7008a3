/*
 * Holds the views of one reading cell and fills them in bindFlowsheetRowDetail. It sets the date
 * and time from the reading's instant and the value, coloured by its abnormal flag, plus a slash
 * and second value for a two-part reading. The bound flowsheet, row and reading are kept so that a
 * tap on the root view, registered once in the constructor, passes them to the listener from the
 * last bind.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

class FlowsheetRowDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Receives the data of the cell that was tapped.
     */
    interface IOnFlowsheetRowDetailClickListener {
        void onClick(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading);
    }
    private View _root;
    private TextView _dateView;
    private TextView _timeView;
    private TextView _readingView;
    private TextView _slashView;
    private TextView _readingView2;

    private Flowsheet _flowsheet;
    private FlowsheetRowWithReadings _rowWithReadingsFull;
    private FlowsheetReading _reading;
    private IOnFlowsheetRowDetailClickListener _listener;

    public FlowsheetRowDetailViewHolder(View itemView) {
        super(itemView);
        _root = itemView.findViewById(R.id.wp_flowsheet_row_detail_root);
        _dateView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_date);
        _timeView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_time);
        _readingView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_reading);
        _slashView = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_slash);
        _readingView2 = (TextView) itemView.findViewById(R.id.wp_flowsheet_row_detail_reading2);
        // The holder itself is the click listener, so rebinding only swaps the stored data and
        // listener.
        _root.setOnClickListener(this);
    }

    void bindFlowsheetRowDetail(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadingsFull, FlowsheetReading reading, IOnFlowsheetRowDetailClickListener listener) {
        _flowsheet = flowsheet;
        _rowWithReadingsFull = rowWithReadingsFull;
        _reading = reading;
        _listener = listener;

        _dateView.setText(DateUtil.dateToString(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_MONTH));
        _timeView.setText(DateUtil.dateToString(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME));

        _readingView.setTextColor(FlowsheetHelper.getTextColor(getContext(), reading.isAbnormal()));
        // The decimals come from the row, so every cell of one row shows the same precision.
        _readingView.setText(reading.getReadingValue(true, rowWithReadingsFull.getDecimals()));

        boolean isTwoReadings = (reading instanceof FlowsheetTwoReadings);
        // Both branches set visibility because holders are recycled: a single-value reading bound
        // after a two-part one would otherwise still show the slash and the old second value.
        if (isTwoReadings) {
            _slashView.setVisibility(View.VISIBLE);
            _readingView2.setVisibility(View.VISIBLE);

            _readingView2.setTextColor(FlowsheetHelper.getTextColor(getContext(), ((FlowsheetTwoReadings) reading).isAbnormal2()));
            _readingView2.setText(((FlowsheetTwoReadings) reading).getReadingValue2(true, rowWithReadingsFull.getDecimals()));
        }
        else {
            _slashView.setVisibility(View.GONE);
            _readingView2.setVisibility(View.GONE);
        }

        // Use the editable background if either part of the reading is editable.
        boolean editable = reading.isEditable();
        // Example: a locked first part with an editable second part gives the editable colour;
        // only when both parts are locked is the non-editable colour used.
        if (!editable && isTwoReadings) editable = ((FlowsheetTwoReadings) reading).isEditable2();
        _root.setBackgroundResource(editable ? R.color.wp_tmh_row_editable : R.color.wp_tmh_row_noneditable);
    }

    /**
     * Every view in the item shares the item's context; the date view is simply the one used.
     */
    private Context getContext() { return _dateView.getContext(); }

    @Override
    public void onClick(View v) { if (_listener != null) _listener.onClick(_flowsheet, _rowWithReadingsFull, _reading); }
}
