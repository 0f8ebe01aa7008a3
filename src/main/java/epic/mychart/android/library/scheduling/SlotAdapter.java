/*
 * Binds a list of slots to rows showing the slot time, department and provider. Department and
 * provider come only from the first option of the first pool of the first appointment. At most one
 * row, chosen by a position set from outside, gets the highlight colour, and every other row is
 * set transparent. getHolder reads a holder from the view's tag and builds one from the row's
 * child views when the tag is empty.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of Slot objects to display them in a ListView
 */
public class SlotAdapter extends ListItemAdapter<Slot>
{
    /**
     * A value of -1 matches no row, since list positions start at 0, so nothing is highlighted
     * until a position is set.
     */
    private int _selectedPosition;

    public SlotAdapter(Context context, List<Slot> objects)
    {
        super(context, R.layout.wp_sch_slot, objects);

        _selectedPosition = -1;
    }

    @Override
    protected Object getHolder(View view)
    {
        // A null tag means no holder is attached, so the four child views are looked up and a new
        // holder is built.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();
            holder._slotCell = view.findViewById(R.id.Slot_Cell);
            holder._slotDepartment = (TextView) view.findViewById(R.id.Slot_Department);
            holder._slotProvider = (TextView) view.findViewById(R.id.Slot_Provider);
            holder._slotTime = (TextView) view.findViewById(R.id.Slot_Time);
        }

        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Slot slot, Object viewHolder, Context context)
    {
        ViewHolder holder = (ViewHolder) viewHolder;

        holder._slotTime.setText(DateUtil.dateToString(null, slot.getTime(), DateUtil.DateFormatType.TIME));

        // These empty defaults give a blank department and provider when any level of the nesting
        // is missing, and they overwrite text left in a reused row.
        String department = "";
        String provider = "";

        ArrayList<SlotAppointment> appointments = slot.getAppointments();
        // Each level is checked for null and emptiness before element 0 is read, and any later
        // appointments, pools or options are ignored.
        if (appointments != null && !appointments.isEmpty())
        {
            SlotAppointment appointment = slot.getAppointments().get(0);
            if (appointment != null)
            {
                ArrayList<SlotAppointmentPool> pools = appointment.getPools();
                if (pools != null && !pools.isEmpty())
                {
                    SlotAppointmentPool pool = appointment.getPools().get(0);
                    if (pool != null)
                    {
                        ArrayList<SlotAppointmentPoolOption> options = pool.getOptions();
                        if (options != null && !options.isEmpty())
                        {
                            SlotAppointmentPoolOption option = pool.getOptions().get(0);
                            if (option != null)
                            {
                                // The department name and the provider name both come from this
                                // one resource.
                                Resource resource = option.getResource();
                                department = resource.getDepartment().getName();
                                provider = resource.getProvider().getName();
                            }
                        }
                    }
                }
            }
        }

        holder._slotDepartment.setText(department);
        holder._slotProvider.setText(provider);
        // The background is set in both branches, so a reused row that was highlighted loses its
        // colour. For example, with position 3 selected, only row 3 is coloured and rows 0 to 2
        // are transparent.
        if (_selectedPosition == position)
        {
            holder._slotCell.setBackgroundColor(AndroidApi.getColor(getContext(), R.color.wp_schedule_selected_time));
        }
        else
        {
            holder._slotCell.setBackgroundColor(AndroidApi.getColor(getContext(), R.color.wp_Transparent));
        }
    }

    /**
     * Only the field changes here, so the highlight shows when rows are next bound, for instance
     * after the list refreshes.
     */
    public void set_selectedPosition(int _selectedPosition)
    {
        this._selectedPosition = _selectedPosition;
    }

    private class ViewHolder
    {
        public View _slotCell;
        public TextView _slotDepartment;
        public TextView _slotProvider;
        public TextView _slotTime;
    }
}
