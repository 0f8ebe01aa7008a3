/*
 * Feeds a RecyclerView from one list that mixes FlowsheetReadingSectionHeader entries with
 * readings. getItemViewType tags each position as a header or an item, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder binds the header title or the reading cell. Tapping a
 * reading cell opens AddFlowsheetReadingsActivity for that reading's time, started through the
 * fragment so that the result returns to the fragment.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;

import java.util.HashMap;
import java.util.List;

class FlowsheetRowDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    private Flowsheet _flowsheet;
    private FlowsheetRowWithReadings _rowWithReadingsFull;

    private List<FlowsheetReading> _readings;
    private Fragment _fragment;

    public FlowsheetRowDetailAdapter(@NonNull Fragment fragment, Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadingsFull, List<FlowsheetReading> readings) {
        _fragment = fragment;
        _flowsheet = flowsheet;
        _rowWithReadingsFull = rowWithReadingsFull;
        // The list is kept by reference, not copied, so changes to it are seen once the adapter is
        // notified.
        _readings = readings;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View view = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_cell, parent, false);
                holder = new FlowsheetRowDetailViewHolder(view);
                break;
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
                holder = new SectionHeaderViewHolder(view);
                break;
            default:
                // getItemViewType only returns the two constants above, so this adapter's own
                // positions never reach this branch.
                holder = null;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FlowsheetReading reading = _readings.get(position);
        // This uses the same instanceof test as getItemViewType, so each cast below matches the
        // holder that was created for the position.
        if (reading instanceof FlowsheetReadingSectionHeader)
            ((SectionHeaderViewHolder) holder).bindHeader(((FlowsheetReadingSectionHeader) reading).getTitle(_fragment.getContext()), _fragment.getContext());
        else {
            FlowsheetRowDetailViewHolder flowsheetRowDetailViewHolder = (FlowsheetRowDetailViewHolder) holder;
            // A new listener is made on every bind, replacing the one a recycled holder held
            // before.
            flowsheetRowDetailViewHolder.bindFlowsheetRowDetail(_flowsheet, _rowWithReadingsFull, reading, new FlowsheetRowDetailViewHolder.IOnFlowsheetRowDetailClickListener() {
                @Override
                public void onClick(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading) {
                    // The edit screen opens read-only only when no part of the reading is
                    // editable: a two-value reading whose first part is locked but whose second is
                    // editable opens editable.
                    boolean readonly = !reading.isEditable();
                    if (!reading.isEditable() && reading instanceof FlowsheetTwoReadings)
                        readonly = !((FlowsheetTwoReadings) reading).isEditable2();

                    // The readings FlowsheetHelper relates to this reading's instant are gathered
                    // so that the edit screen receives them together.
                    HashMap<String, FlowsheetReading> map = FlowsheetHelper.getRelatedReadings(flowsheet, reading.getInstantTaken());
                    Intent intent = AddFlowsheetReadingsActivity.makeIntent(_fragment.getContext(), _flowsheet, reading.getInstantTaken(), map, readonly);
                    // Starting through the fragment delivers the result, with request code 12345,
                    // to the fragment's onActivityResult.
                    _fragment.startActivityForResult(intent, 12345);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return _readings.size();
    }

    @Override
    public int getItemViewType(int position) {
        return _readings.get(position) instanceof FlowsheetReadingSectionHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }
}
