package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Schedules an appointment (security point MOBSCHED): the patient picks a center of the
 * departments with open times, then a date on the strip and an open time of that date, and books
 * it. Afterwards the caller is shown again; from the appointments list, the list is loaded anew.
 */
public class ScheduleStartActivity extends TitledMyChartActivity
{
    public static final String ACTION_START = "epic.mychart.android.library.scheduling.library.ACTION_START";
    public static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN";

    /**
     * Where scheduling was started from.
     */
    public enum Origin
    {
        LIBRARY,
        APPOINTMENTS_ACTIVITY,
        MAIN_ACTIVITY
    }

    /**
     * All open times, null until loaded.
     */
    private ArrayList<Slot> _slots;
    private boolean _isDataDisplayed;
    /**
     * The chosen center, null while the centers are shown.
     */
    private Category _center;
    private final ArrayList<Category> _centers = new ArrayList<>();
    private final ArrayList<SlotDate> _dates = new ArrayList<>();
    /**
     * The open times of the chosen date.
     */
    private final ArrayList<Slot> _daySlots = new ArrayList<>();
    /**
     * The chosen open time, null until one is tapped.
     */
    private Slot _chosenSlot;

    private ListView _centerList;
    private View _timesView;
    private RecyclerView _dateStrip;
    private TextView _noSlotsView;
    private ArrayAdapter<Category> _centerAdapter;
    private SlotDateRecyclerAdapter _dateAdapter;
    private SlotAdapter _slotAdapter;

    /**
     * @param context The context to start from.
     * @param origin Where scheduling is started from.
     * @return An intent that starts scheduling.
     */
    public static Intent makeStartIntent(Context context, Origin origin)
    {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_sch_start;
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(CustomStrings.get(this, CustomStrings.StringType.SchedulingTitle));

        _centerList = (ListView) findViewById(R.id.wp_sch_start_centers);
        _centerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, _centers);
        _centerList.setAdapter(_centerAdapter);
        // With no open times at all, the screen's no-times text shows instead of the centers.
        TextView noTimesView = (TextView) findViewById(R.id.wp_sch_start_notimes);
        noTimesView.setText(getString(R.string.wp_no_time_label, DateUtil.dayOfWeekRelativeOrFullToString(this, new Date(), null)));
        _centerList.setEmptyView(noTimesView);
        _centerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showCenter(_centers.get(position));
            }
        });

        _timesView = findViewById(R.id.wp_sch_start_times);

        // The strip's adapter binds the dates only; a tapped date is picked here.
        _dateStrip = (RecyclerView) findViewById(R.id.wp_sch_start_dates);
        _dateStrip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        _dateAdapter = new SlotDateRecyclerAdapter(this, _dates);
        _dateStrip.setAdapter(_dateAdapter);
        _dateStrip.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(@NonNull final View view)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showDate(_dateStrip.getChildAdapterPosition(view));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view)
            {
            }
        });

        ListView slotList = (ListView) findViewById(R.id.wp_sch_start_slots);
        _slotAdapter = new SlotAdapter(this, _daySlots);
        slotList.setAdapter(_slotAdapter);
        _noSlotsView = (TextView) findViewById(R.id.wp_sch_start_noslots);
        slotList.setEmptyView(_noSlotsView);
        slotList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                _chosenSlot = _daySlots.get(position);
                _slotAdapter.set_selectedPosition(position);
                _slotAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.wp_sch_start_book).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                book();
            }
        });
    }

    @Override
    protected void doLoad()
    {
        CustomAsyncTask<GetOpenSlotsResponse> task = new CustomAsyncTask<>(this, new IAsyncListener<GetOpenSlotsResponse>()
        {
            @Override
            public void onTaskCompleted(GetOpenSlotsResponse response)
            {
                _slots = response.getSlots();
                displayData();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                handleFailedTask(callInfo, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.getObject("Scheduling/OpenSlots", null, GetOpenSlotsResponse.class, "GetOpenSlotsResponse");
    }

    /**
     * Lists the centers of the departments with open times, with all locations last, and shows
     * the chosen center again if it still has open times.
     */
    @Override
    protected void displayData()
    {
        _centers.clear();
        for (Slot slot : _slots)
        {
            Category center = resourceOf(slot).getDepartment().getCenter();
            if (!_centers.contains(center))
            {
                _centers.add(center);
            }
        }
        if (!_centers.isEmpty())
        {
            Category allLocations = new Category();
            allLocations.setIndex(Category.CENTER_ALL_LOCATIONS_ID);
            allLocations.setName(getString(R.string.wp_scheduling_alllocations));
            _centers.add(allLocations);
        }
        Collections.sort(_centers, new CenterSort());
        _centerAdapter.notifyDataSetChanged();
        showCenter(_centers.contains(_center) ? _center : null);
        _isDataDisplayed = true;
    }

    /**
     * The department and provider of a slot, as the time list shows them: those of its first
     * appointment's first pool's first option.
     */
    private static Resource resourceOf(Slot slot)
    {
        return slot.getAppointments().get(0).getPools().get(0).getOptions().get(0).getResource();
    }

    /**
     * Whether the slot is at the chosen center; every slot is at all locations.
     */
    private boolean isAtCenter(Slot slot)
    {
        return _center.getID().equals(Category.CENTER_ALL_LOCATIONS_ID) || _center.equals(resourceOf(slot).getDepartment().getCenter());
    }

    /**
     * Shows the dates of the center's open times, from today to its last one, with the first date
     * that has open times picked; or, for null, the centers.
     */
    private void showCenter(Category center)
    {
        _center = center;
        _centerList.setVisibility(center == null ? View.VISIBLE : View.GONE);
        _timesView.setVisibility(center == null ? View.GONE : View.VISIBLE);
        if (center == null)
        {
            return;
        }

        ArrayList<Date> times = new ArrayList<>();
        for (Slot slot : _slots)
        {
            if (isAtCenter(slot))
            {
                times.add(slot.getTime());
            }
        }
        _dates.clear();
        Calendar day = Calendar.getInstance();
        day.setTime(DateUtil.getBeginningOfDay(new Date()));
        for (Date last = Collections.max(times); !day.getTime().after(last); day.add(Calendar.DATE, 1))
        {
            SlotDate.SlotStatus status = SlotDate.SlotStatus.Unavailable;
            for (Date time : times)
            {
                if (DateUtil.isSameDay(time, day.getTime()))
                {
                    status = SlotDate.SlotStatus.Available;
                }
            }
            _dates.add(new SlotDate(day.getTime(), status));
        }
        int first = 0;
        while (_dates.get(first).getStatus() != SlotDate.SlotStatus.Available)
        {
            first++;
        }
        showDate(first);
        _dateStrip.scrollToPosition(first);
    }

    /**
     * Picks the date at this position of the strip and lists its open times, none of them chosen.
     */
    private void showDate(int position)
    {
        _dateAdapter.setSelected(position);
        _dateAdapter.notifyDataSetChanged();

        Date date = _dates.get(position).getDate();
        _daySlots.clear();
        for (Slot slot : _slots)
        {
            if (DateUtil.isSameDay(slot.getTime(), date) && isAtCenter(slot))
            {
                _daySlots.add(slot);
            }
        }
        _chosenSlot = null;
        _slotAdapter.set_selectedPosition(-1);
        _slotAdapter.notifyDataSetChanged();
        _noSlotsView.setText(getString(R.string.wp_no_time_label, DateUtil.dayOfWeekRelativeOrFullToString(this, date, null)));
    }

    /**
     * Books the chosen open time. A time that is no longer open is refused: the open times are
     * loaded again.
     */
    private void book()
    {
        if (_chosenSlot == null)
        {
            displayOkAlert(R.string.wp_scheduling_choosetime);
            return;
        }

        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                if (Boolean.parseBoolean(XmlUtil.getFirstInstanceOfTag(result, "Success")))
                {
                    onBooked();
                }
                else
                {
                    displayOkAlert(R.string.wp_scheduling_slottaken);
                    _slots = null;
                    _isDataDisplayed = false;
                    doLoad();
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                handleFailedTask(callInfo, false);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try
        {
            // The time is sent as the wall time in the department's zone.
            Resource resource = resourceOf(_chosenSlot);
            CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
            xml.startDocument();
            xml.startTag("ScheduleSlotRequest");
            xml.writeTag("Time", DateUtil.dateToString(null, _chosenSlot.getTime(), DateUtil.DateFormatType.SERVER, resource.getDepartment().getTimeZone()));
            xml.writeTag("DepartmentID", resource.getDepartment().getID());
            xml.writeTag("ProviderID", resource.getProvider().getId());
            xml.endTag("ScheduleSlotRequest");
            xml.endDocument();
            task.post("Scheduling/ScheduleSlot", xml.toString(), Session.getPatientIndex());
        }
        catch (IOException e)
        {
            handleFailedTask(new CallInformation(e), false);
        }
    }

    /**
     * The visit is booked: the caller is shown again, and the appointments list loads anew.
     */
    private void onBooked()
    {
        Toast.makeText(this, R.string.wp_slotreview_scheduled, Toast.LENGTH_SHORT).show();
        // Appointments have changed, so the cached geolocation info is no longer up to date.
        AppointmentLocationManager.setGeolocationInfoUpToDate(false);
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        if (getIntent().getSerializableExtra(EXTRA_ORIGIN) == Origin.APPOINTMENTS_ACTIVITY)
        {
            startActivity(new Intent(this, AppointmentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // From the dates and times, back goes to the centers.
        if (_center != null)
        {
            showCenter(null);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void unpackInstanceState(Bundle b)
    {
    }

    @Override
    protected void packInstanceState(Bundle b)
    {
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object info)
    {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean isDataReady()
    {
        return _slots != null;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return _isDataDisplayed;
    }
}
