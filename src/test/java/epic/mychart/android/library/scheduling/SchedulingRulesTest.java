/*
 * Exercises three scheduling pieces under Robolectric: CenterSort's ordering of Category centers,
 * SlotDateRecyclerAdapter's per-date views, and SlotAdapter's time rows built from an open-slots
 * XML response. Each test builds its input directly, then sorts, binds or inflates it and checks
 * the visible text, drawable resources, content descriptions or colors. setUp pins the default
 * time zone and calls LocaleUtil.setAll on the app resources before every test, and tearDown
 * restores the zone, because the parsed dates and the formatted times depend on the zone.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The rules scheduling rests on: the order of the centers, how each date of the strip shows
 * whether it has open times, and the time list's rows with the chosen one marked.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest
{
    /**
     * Field initializers run before setUp on each fresh test instance, so this holds the JVM's
     * zone from before the Chicago override, and tearDown can put it back.
     */
    private final TimeZone _deviceZone = TimeZone.getDefault();
    /**
     * The Robolectric application context that inflates every adapter view and resolves every
     * resource and color in these tests.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // Fixing the zone keeps DateUtil's parsed midnights on the intended calendar days. The XML
        // times carry -06:00, Chicago's January offset, so 09:00 in the XML is shown as 9:00 AM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        LocaleUtil.setAll(_context.getResources());
    }

    @After
    public void tearDown()
    {
        // Restores the captured zone so the Chicago default does not leak into other test classes
        // that run later in the same JVM.
        TimeZone.setDefault(_deviceZone);
    }

    @Test
    public void centersGoByNameIgnoringCaseButNotAccentsWithAllLocationsLast()
    {
        // The list starts unsorted, with the all-locations entry first and a lowercase name mixed
        // in, so that a plain insertion order could not pass the assertion below.
        List<Category> centers = new ArrayList<>(Arrays.asList(center("#", "All Locations"), center("C4", "oak avenue campus"),
                center("C3", "Main Street Clinic"), center("C2", "Café Row"), center("C1", "Cafe Row")));
        Collections.sort(centers, new CenterSort());
        // The expected order shows case being ignored ("oak" after "Main"), accents still counting
        // ("Cafe" before "Café"), and the '#' entry last although its name would sort before
        // "Cafe".
        assertEquals("[Cafe Row, Café Row, Main Street Clinic, oak avenue campus, All Locations]", centers.toString());

        assertEquals(0, new CenterSort().compare(center("C5", "Clinic"), center("C6", "clinic")));
        // Both centers share the index C5 but have different names, yet the result is 0, so a
        // shared index makes two centers equal even when their names would order them.
        assertEquals(0, new CenterSort().compare(center("C5", "Clinic"), center("C5", "Another")));
    }

    @Test
    public void eachDateShowsWhetherItHasOpenTimes()
    {
        // Friday the 15th and Saturday the 16th of January 2027.
        List<SlotDate> dates = Arrays.asList(
                new SlotDate(DateUtil.stringToDate("2027-01-15T00:00:00"), SlotDate.SlotStatus.Available),
                new SlotDate(DateUtil.stringToDate("2027-01-15T00:00:00"), SlotDate.SlotStatus.Unavailable),
                new SlotDate(DateUtil.stringToDate("2027-01-16T00:00:00"), SlotDate.SlotStatus.Unavailable),
                new SlotDate(DateUtil.stringToDate("2027-01-15T00:00:00"), SlotDate.SlotStatus.Loading),
                new SlotDate(DateUtil.stringToDate("2027-01-15T00:00:00"), SlotDate.SlotStatus.Unknown));
        // The five entries cover the statuses: indexes 0 and 1 share the Friday to contrast
        // Available with Unavailable, index 2 is the Saturday, 3 is Loading and 4 is Unknown.
        SlotDateRecyclerAdapter adapter = new SlotDateRecyclerAdapter(_context, dates);

        // bind builds a fresh holder on each call, so each checked view reflects only its position
        // and the adapter's selection at that moment.
        View available = bind(adapter, 0);
        assertEquals("Fri", text(available, R.id.wp_slotdatehorizonta_dayofweek));
        assertEquals("15", text(available, R.id.wp_slotdate_horizontal_dateinmonth));
        assertEquals(R.drawable.wp_slot_circle_available, indicator(available));
        // The content description spells out the full weekday and month for accessibility, while
        // the visible labels use the short day name and the day number.
        assertEquals("Friday 15 Jan", available.getContentDescription().toString());

        View unavailable = bind(adapter, 1);
        assertEquals(R.drawable.wp_slot_circle_empty, indicator(unavailable));
        assertEquals("Friday 15 Jan, no times available", unavailable.getContentDescription().toString());
        // The same Unavailable status on the Saturday gets wp_slot_circle_empty_wknd rather than
        // wp_slot_circle_empty, so the drawable depends on the date as well as the status.
        assertEquals(R.drawable.wp_slot_circle_empty_wknd, indicator(bind(adapter, 2)));

        // While loading a date shows progress instead; a date not known shows no mark.
        View loading = bind(adapter, 3);
        // Loading removes the indicator from layout with GONE rather than INVISIBLE and shows the
        // progress view in its place.
        assertEquals(View.GONE, loading.findViewById(R.id.wp_slotdate_horizontal_indicator).getVisibility());
        assertEquals(View.VISIBLE, loading.findViewById(R.id.wp_slotdatehorizontal_progressView).getVisibility());
        // Unknown leaves the indicator with no background at all, so the raw background is checked
        // for null here instead of going through indicator().
        assertNull(bind(adapter, 4).findViewById(R.id.wp_slotdate_horizontal_indicator).getBackground());

        // The picked date is circled.
        adapter.setSelected(0);
        // After setSelected(0) the selected circle replaces the Available circle at position 0,
        // while position 1 keeps its own status drawable.
        assertEquals(R.drawable.wp_slot_circle_selected, indicator(bind(adapter, 0)));
        assertEquals(R.drawable.wp_slot_circle_empty, indicator(bind(adapter, 1)));
    }

    @Test
    public void aTimeShowsItsFirstOptionAndOnlyTheChosenOneIsMarked()
    {
        // parseObject maps the root GetOpenSlotsResponse element onto that class. The first slot
        // nests two pool options, and the second slot has an empty Appointments element.
        GetOpenSlotsResponse response = XmlUtil.parseObject("<GetOpenSlotsResponse><Slots>"
                + "<Slot><Time>2027-01-15T09:00:00-06:00</Time><Appointments><SlotAppointment><Pools><SlotAppointmentPool><Options>"
                + option("Springfield Family Medicine", "Dana Park, MD") + option("Springfield Heart Center", "Luis Reyes, MD")
                + "</Options></SlotAppointmentPool></Pools></SlotAppointment></Appointments></Slot>"
                + "<Slot><Time>2027-01-15T10:30:00-06:00</Time><Appointments/></Slot>"
                + "</Slots></GetOpenSlotsResponse>", "GetOpenSlotsResponse", GetOpenSlotsResponse.class);
        SlotAdapter adapter = new SlotAdapter(_context, response.getSlots());
        // Selecting position 1 before any row is built lets one pass check both the unselected and
        // the selected background colors.
        adapter.set_selectedPosition(1);

        View first = adapter.getView(0, null, new FrameLayout(_context));
        assertEquals("9:00 AM", text(first, R.id.Slot_Time));
        // Only the first of the two options supplies the provider and department text; the second
        // option's names never appear in the row.
        assertEquals("Dana Park, MD", text(first, R.id.Slot_Provider));
        assertEquals("Springfield Family Medicine", text(first, R.id.Slot_Department));
        // An unselected row's Slot_Cell background is the transparent color resource, compared as
        // a resolved ARGB int.
        assertEquals(ContextCompat.getColor(_context, R.color.wp_Transparent), background(first));

        // Without an appointment a time shows no provider or department.
        View second = adapter.getView(1, null, new FrameLayout(_context));
        assertEquals("10:30 AM", text(second, R.id.Slot_Time));
        // A time with no appointment gives empty strings in the same text views rather than hiding
        // them.
        assertEquals("", text(second, R.id.Slot_Provider));
        assertEquals("", text(second, R.id.Slot_Department));
        // The selected row's background switches to the wp_schedule_selected_time color.
        assertEquals(ContextCompat.getColor(_context, R.color.wp_schedule_selected_time), background(second));
    }

    /**
     * Only the index and the name are set, which is enough for CenterSort and for the list's
     * toString to print the names that the sort assertion compares.
     */
    private static Category center(String id, String name)
    {
        Category center = new Category();
        center.setIndex(id);
        center.setName(name);
        return center;
    }

    /**
     * Does for one row what RecyclerView would do: it creates a holder with a throwaway
     * FrameLayout parent and view type 0, then binds it at the position. The returned itemView is
     * never attached to a window.
     */
    private View bind(SlotDateRecyclerAdapter adapter, int position)
    {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(_context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int indicator(View date)
    {
        // Robolectric's drawable shadow records the resource id that the drawable was created
        // from, so the result can be compared with R.drawable constants instead of drawable
        // instances.
        return shadowOf(date.findViewById(R.id.wp_slotdate_horizontal_indicator).getBackground()).getCreatedFromResId();
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View row)
    {
        // Casts the Slot_Cell background to ColorDrawable and returns its ARGB color for
        // comparison with ContextCompat.getColor.
        return ((ColorDrawable) row.findViewById(R.id.Slot_Cell).getBackground()).getColor();
    }

    private static String option(String department, String provider)
    {
        // Wraps one department and one provider name in a SlotAppointmentPoolOption element. The
        // names are inserted unescaped, so test values must not contain XML markup characters.
        return "<SlotAppointmentPoolOption><Resource><Department><Name>" + department + "</Name></Department>"
                + "<Provider><Name>" + provider + "</Name></Provider></Resource></SlotAppointmentPoolOption>";
    }
}
