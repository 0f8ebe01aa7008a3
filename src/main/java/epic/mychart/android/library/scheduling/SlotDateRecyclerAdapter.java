package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Horizontal strip of dates. Each item shows the weekday, the day of month and a slot status
 * indicator. The selected date is drawn with the session tint colour.
 */
public class SlotDateRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<SlotDate> _mSlotDates;
    private int _selectedPosition = -1;
    private Context _context;
    /**
     * -1 until getMonthFirstPosition first reads the month of the first slot date. The code never
     * resets it, even if the list changes.
     */
    private int _firstMonth = -1;

    public SlotDateRecyclerAdapter(Context context, List<SlotDate> slotDates)
    {

        _context = context;
        _mSlotDates = slotDates;
    }


    @Override
    public SlotDateHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View m_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_sch_slot_date_horizontal, parent, false);
        return new SlotDateHolder(m_view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SlotDateHolder slotDateHolder = (SlotDateHolder) holder;

        //Date
        Date date = _mSlotDates.get(position).getDate();

        //Day of month
        slotDateHolder._dayOfMonthLabel.setText(DateUtil.dateToString(date, "d"));

        //Day of week
        slotDateHolder._dayOfWeekLabel.setText(DateUtil.dateToString(date, "E"));

        //Determine if we should show an indicator that slots exist.
        setStatusIndicator(slotDateHolder, _mSlotDates.get(position));

        //Content Description for Date Frame
        String dateForAccessibility = DateUtil.dateToString(_context, date, DateUtil.DateFormatType.DAY_WITH_RELATIVE_DATE, TimeZone.getDefault());
        // Unavailable dates are read out wrapped in the no-time label, so screen readers announce
        // the missing slots.
        dateForAccessibility = _mSlotDates.get(position).getStatus() == SlotDate.SlotStatus.Unavailable ?
                _context.getResources().getString(R.string.wp_no_time_label, dateForAccessibility) : dateForAccessibility;
        slotDateHolder._frame.setContentDescription(dateForAccessibility);

        //Default non-selected weekday colors and images.
        int dayLabelColor = R.color.wp_schedule_unselected_date;
        int indicatorDrawable = R.drawable.wp_slot_circle_available;
        int weekendLabelColor = R.color.wp_schedule_unselected_date;

        // 0 clears any background left on a recycled row by an earlier selection.
        int dateLabelBackgroundResId = 0;

        //Handle the unavailable weekends and weekdays differently than normal days.
        if (_mSlotDates.get(position).getStatus() == SlotDate.SlotStatus.Unavailable)
        {
            //Set the default colors/images based on weekday or weekend
            if (DateUtil.isWeekend(date))
            {
                indicatorDrawable = R.drawable.wp_slot_circle_empty_wknd;
                dayLabelColor = R.color.wp_schedule_weekend_date;
                weekendLabelColor = R.color.wp_schedule_weekend_date;
            } else
            {
                dayLabelColor = R.color.wp_schedule_unselected_date;
                indicatorDrawable = R.drawable.wp_slot_circle_empty;
                weekendLabelColor = R.color.wp_schedule_unselected_date;
            }

            //set the selected item images
            if (position == _selectedPosition)
            {
                indicatorDrawable = R.drawable.wp_slot_circle_selected_empty;

                //Setup the date label background
                dateLabelBackgroundResId = R.drawable.wp_slot_circle_selected_empty;
                //Set the stroke color based on the tint color.
                slotDateHolder._dayOfMonthLabel.setBackgroundResource(dateLabelBackgroundResId);
                // The cast relies on the selected circle resource being a GradientDrawable. Stroke
                // width 2 is in pixels. Unavailable dates get a tinted outline, while available
                // ones get a tinted fill.
                GradientDrawable bgShape = (GradientDrawable)slotDateHolder._dayOfMonthLabel.getBackground();
                bgShape.setStroke(2, Session.getTintColor());
            }


        } else
        {
            if (DateUtil.isWeekend(date))
            {
                indicatorDrawable = R.drawable.wp_slot_circle_available_wknd;
                dayLabelColor = R.color.wp_schedule_weekend_date;
                weekendLabelColor = R.color.wp_schedule_weekend_date;
            } else
            {
                indicatorDrawable = R.drawable.wp_slot_circle_available;
                dayLabelColor = R.color.wp_schedule_unselected_date;
                weekendLabelColor = R.color.wp_schedule_unselected_date;
            }

            //handle the unknown state
            if (_mSlotDates.get(position).getStatus() == SlotDate.SlotStatus.Unknown)
            {
                // 0 removes the indicator image for Unknown dates. A selected Unknown date still
                // gets the selected circle below.
                indicatorDrawable = 0;
            }

            //set the selected item colors and images
            if (position == _selectedPosition)
            {
                indicatorDrawable = R.drawable.wp_slot_circle_selected;

                //Setup the date label background
                dateLabelBackgroundResId = R.drawable.wp_slot_circle_selected;

                dayLabelColor = R.color.wp_schedule_selected_date;
                //Set the fill color based on the tint color.
                slotDateHolder._dayOfMonthLabel.setBackgroundResource(dateLabelBackgroundResId);
                GradientDrawable bgShape = (GradientDrawable)slotDateHolder._dayOfMonthLabel.getBackground();
                bgShape.setColor(Session.getTintColor());
            }
        }


        //Set the colors/images
        slotDateHolder._dayOfWeekLabel.setTextColor(ContextCompat.getColor(_context, weekendLabelColor));
        slotDateHolder._dayOfMonthLabel.setTextColor(ContextCompat.getColor(_context, dayLabelColor));
        // Every branch above sets all four values, so recycled holders never keep styling from
        // another date.
        slotDateHolder._dayOfMonthLabel.setBackgroundResource(dateLabelBackgroundResId);
        slotDateHolder._availableIndicator.setBackgroundResource(indicatorDrawable);
    }

    /**
     * Determines the status of the indicator below the date. The indicator can represent the Loading, Available, and Unavailable state.
     */
    public void setStatusIndicator(SlotDateHolder holder, SlotDate slotDate)
    {
        // Only Loading hides the indicator and shows progress. Every other status, including
        // Unknown, shows the indicator.
        switch (slotDate.getStatus())
        {
            case Loading:
                holder._availableIndicator.setVisibility(View.GONE);
                holder._progress.setVisibility(View.VISIBLE);
                break;
            case Available:
            case Unavailable:
            default:
                holder._availableIndicator.setVisibility(View.VISIBLE);
                holder._progress.setVisibility(View.GONE);
                break;
        }
    }


    private class SlotDateHolder extends RecyclerView.ViewHolder
    {

        FrameLayout _frame;
        TextView _dayOfWeekLabel;
        TextView _dayOfMonthLabel;
        View _progress;
        View _availableIndicator;


        public SlotDateHolder(View itemView)
        {
            super(itemView);
            _frame = (FrameLayout) itemView.findViewById(R.id.wp_slotdatehorizontal_container);
            _progress = itemView.findViewById(R.id.wp_slotdatehorizontal_progressView);
            _dayOfWeekLabel = (TextView) itemView.findViewById(R.id.wp_slotdatehorizonta_dayofweek);
            _dayOfMonthLabel = (TextView) itemView.findViewById(R.id.wp_slotdate_horizontal_dateinmonth);
            _availableIndicator = itemView.findViewById(R.id.wp_slotdate_horizontal_indicator);
        }
    }

    @Override
    public int getItemCount()
    {
        return _mSlotDates.size();
    }

    public SlotDate getItem(int position)
    {
        return _mSlotDates.get(position);
    }


    /**
     * Only stores the position. The caller must notify the adapter so that the old and new rows
     * rebind.
     */
    public void setSelected(int position){
        _selectedPosition = position;
    }


    /**
     *
     * @param month 0 based month (Calendar.JANUARY - Calendar.DECEMBER)
     * @return the position of the first date of the given month
     */
    public int getMonthFirstPosition(int month){
        // An empty list always maps to position 0.
        if(_mSlotDates.isEmpty()){
            return 0;
        }
        Calendar slotDateCal = Calendar.getInstance();
        slotDateCal.setTime(_mSlotDates.get(0).getDate());
        // The first month is read only once per adapter.
        if(_firstMonth < 0){
            initFirstMonth(slotDateCal);
        }

        return getPositionForMonth(month, slotDateCal);
    }

    private int getPositionForMonth(int month, Calendar slotDateCal){
        if(_mSlotDates.isEmpty()){
            return 0;
        }

        // A month before the first slot's month is taken to be in the following year. For example,
        // with a first slot in November (10), February (1) maps to February 1 of the next year.
        if(_firstMonth <= month)
        {
            // The year comes from slotDateCal, which holds the first slot's year on every call.
            slotDateCal.set(slotDateCal.get(Calendar.YEAR),month, 1);
        }else{
            //year hasn't rolled over, but we're comparing to the following year
            slotDateCal.set(slotDateCal.get(Calendar.YEAR)+1, month, 1);
        }

        final Calendar slotDate = Calendar.getInstance();
        slotDate.setTime(_mSlotDates.get(0).getDate());

        Date month1 = slotDateCal.getTime();
        Date slot1 = slotDate.getTime();

        //daysInRange compares including start and end, so if they're the same day, it'll give us 1, but they should be 0 apart.
        //Also, if they're 10 days apart, we need to catchup 9 days, which is why we subtract 1 from the result
        int days = DateUtil.daysInRange(slotDateCal.getTime(), slotDate.getTime(), Integer.MAX_VALUE)-1;
        // A month starting before the first slot date maps to 0. Otherwise, with a first slot on
        // Nov 20, Dec 1 gives an inclusive range of 12 days, minus 1, so position 11. This assumes
        // one entry per consecutive day.
        return month1.compareTo(slot1) < 0 ? 0 : days ;
    }

    private void initFirstMonth(Calendar slotDateCal){
        slotDateCal.setTime(_mSlotDates.get(0).getDate());
        _firstMonth = slotDateCal.get(Calendar.MONTH);
    }
}
