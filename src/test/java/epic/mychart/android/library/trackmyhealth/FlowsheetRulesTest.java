/*
 * Checks the track my health rules without screens. Flowsheets and readings are built from
 * server-style XML through XmlUtil and handed straight to the model, helper and activity code.
 * storeReadings fills the shared Session store for episode E1, and getFlowsheetReadingsFullMap,
 * getRelatedReadings, getLastReadingsDate and the graph builders read that store back, so a test
 * that queries the Session must call storeReadings first. Tests that depend on the clock build
 * their times relative to now with daysAgo, so the day, week, month and year ranges hold the
 * readings each test means them to.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.DataSet;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The rules the track my health screens rest on: reading the server's flowsheets and readings,
 * showing values, warning ranges and limits, pairing blood pressures, grouping by month and by
 * day, the graphs' data and the day, week, month and year ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsheetRulesTest
{
    /**
     * One episode E1 with four rows; IsDayEntry is the %s that flowsheet() fills in. Rows 5 and 8
     * are the blood pressure parts, by their DataType 1 and 2. Row 12 has a lower warning limit
     * only and an empty MinValue. Row 13 is a choice list with options 1 and 4. The instructions
     * carry escaped markup, so the parsed text can be checked with its tags removed.
     */
    private static final String FLOWSHEET = "<GetFlowsheetsResponse xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\"><Flowsheets>"
            + "<Flowsheet><EpisodeID>E1</EpisodeID><Name>Blood Pressure</Name><IsDayEntry>%s</IsDayEntry><Rows>"
            + "<FlowsheetRow><ID>5</ID><Name>Systolic</Name><Unit>mmHg</Unit><Instructions>Sit &lt;b&gt;still&lt;/b&gt; first.</Instructions>"
            + "<ValueType>1</ValueType><DataType>1</DataType><Decimals>0</Decimals><MinValue>0</MinValue><MaxValue>300</MaxValue>"
            + "<WarningMinValue>90</WarningMinValue><WarningMaxValue>140</WarningMaxValue><GraphTypes><string>1</string></GraphTypes>"
            + "<AccumulationPeriods/><CustomList/></FlowsheetRow>"
            + "<FlowsheetRow><ID>8</ID><Name>Diastolic</Name><Unit>mmHg</Unit><ValueType>1</ValueType><DataType>2</DataType>"
            + "<WarningMinValue>0</WarningMinValue><WarningMaxValue>90</WarningMaxValue></FlowsheetRow>"
            + "<FlowsheetRow><ID>12</ID><Name>Steps</Name><Unit>steps</Unit><ValueType>1</ValueType><DataType>0</DataType><MinValue/>"
            + "<WarningMinValue>5000</WarningMinValue><GraphTypes><string>2</string><string>1</string></GraphTypes>"
            + "<AccumulationPeriods><string>3</string></AccumulationPeriods></FlowsheetRow>"
            + "<FlowsheetRow><ID>13</ID><Name>Mood</Name><ValueType>3</ValueType><GraphTypes><string>1</string><string>2</string></GraphTypes>"
            + "<CustomList><CustomListOption><ID>1</ID><Value>Great</Value></CustomListOption>"
            + "<CustomListOption><ID>4</ID><Value>Poor</Value></CustomListOption></CustomList></FlowsheetRow>"
            + "</Rows></Flowsheet></Flowsheets></GetFlowsheetsResponse>";

    /**
     * The Robolectric application context, needed to format section titles and graph dates the way
     * the app does.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * The boolean formats into the template as true or false. The size assertion stops the test at
     * once if the XML yields anything other than one flowsheet.
     */
    private static Flowsheet flowsheet(boolean dayEntry)
    {
        List<Flowsheet> flowsheets = XmlUtil.parseList(String.format(FLOWSHEET, dayEntry), "Flowsheet", Flowsheet.class).getObjectList();
        assertEquals(1, flowsheets.size());
        return flowsheets.get(0);
    }

    /**
     * Matches a row by its ID string. When no row matches it fails with an AssertionError naming
     * the ID, so a mistyped ID shows as a clear failure instead of a null further on.
     */
    private static FlowsheetRow row(Flowsheet flowsheet, String id)
    {
        for (FlowsheetRow row : flowsheet.getRows())
        {
            if (row.getId().equals(id))
            {
                return row;
            }
        }
        throw new AssertionError(id);
    }

    /** A reading as the server sends it; the value is numeric, or a choice's "ID:Value" for type 3. */
    private static FlowsheetReading reading(String rowId, int valueType, String taken, String value, boolean abnormal, boolean editable)
    {
        // Type 1 puts the value in NumericValue. Type 3 splits "ID:Value" into a CustomListValue,
        // so "4:Poor" gives ID 4 and Value Poor. Any other type is sent as a StringValue. A type 3
        // value without a colon would throw on index 1 of the split.
        String valueXml = valueType == 1 ? "<NumericValue>" + value + "</NumericValue>"
                : valueType == 3 ? "<CustomListValue><ID>" + value.split(":")[0] + "</ID><Value>" + value.split(":")[1] + "</Value></CustomListValue>"
                : "<StringValue>" + value + "</StringValue>";
        // Parses a single FlowsheetReading element rather than a list, so the object comes back
        // directly.
        return XmlUtil.parseObject("<FlowsheetReading><RowID>" + rowId + "</RowID><InstantTaken>" + taken + "</InstantTaken>"
                + "<ValueType>" + valueType + "</ValueType>" + valueXml + "<IsAbnormal>" + abnormal + "</IsAbnormal>"
                + "<IsEditable>" + editable + "</IsEditable></FlowsheetReading>", "FlowsheetReading", FlowsheetReading.class);
    }

    /**
     * A numeric reading as the patient enters it: not abnormal, and editable.
     */
    private static FlowsheetReading numeric(String rowId, String taken, String value)
    {
        return reading(rowId, 1, taken, value, false, true);
    }

    /** The date and time the given days before now, in the server's format. */
    private static String daysAgo(int days, int hour)
    {
        // Works in local time. With days 3 and hour 8 it gives 08:00:00 three days before today;
        // minutes, seconds and milliseconds are cleared so that readings built for the same hour
        // compare equal.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The pattern carries no zone, which is the same form of text the tests pass to
        // DateUtil.stringToDate.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(calendar.getTime());
    }

    /**
     * Parses the flowsheet as a day-entry one and checks the row properties the XML drives. It
     * then sends the flowsheet, and separately a choice reading, through parcels to check what
     * survives.
     */
    @Test
    public void flowsheetsAndReadingsAreReadAsTheServerSendsThemAndSurviveAParcel()
    {
        Flowsheet flowsheet = flowsheet(true);
        assertEquals("E1", flowsheet.getEpisodeId());
        assertTrue(flowsheet.isDayEntry());
        assertEquals(4, flowsheet.getRows().size());
        FlowsheetRow systolic = row(flowsheet, "5");
        // The escaped markup in the instructions comes back with its tags stripped.
        assertEquals("Sit still first.", systolic.getInstructions());
        assertTrue(systolic.isSystolic() && systolic.isNumericValue() && !systolic.isBarGraph());
        assertTrue(row(flowsheet, "8").isDiastolic());
        // A limit left out or empty is no limit; a limit of zero is one.
        assertFalse(row(flowsheet, "12").isValidMinValue());
        assertFalse(row(flowsheet, "12").isValidMaxValue());
        assertTrue(row(flowsheet, "8").isValidWarningMinValue());
        // Only the first graph type and accumulation period count.
        assertTrue(row(flowsheet, "12").isBarGraph() && row(flowsheet, "12").isAccumulationPeriodDay());
        // Row 13 lists graph type 1 before type 2, so it is not a bar graph even though it also
        // names type 2.
        assertFalse(row(flowsheet, "13").isBarGraph());
        FlowsheetRow mood = row(flowsheet, "13");
        assertTrue(mood.isCustomValue());
        // The options keep their XML order, so index 1 is the second option, the one with ID 4.
        assertEquals("Poor", mood.getCustomList().get(1).getValue());

        // The flowsheet and its readings travel to the other screens in parcels.
        Parcel parcel = Parcel.obtain();
        flowsheet.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; without this the read would start after the written
        // data.
        parcel.setDataPosition(0);
        Flowsheet copy = Flowsheet.CREATOR.createFromParcel(parcel);
        assertEquals("Blood Pressure", copy.getName());
        assertTrue(copy.isDayEntry());
        assertEquals("4", row(copy, "13").getCustomList().get(1).getId());
        // Row 12's lower warning limit of 5000 survives the parcel as a number.
        assertEquals(5000, row(copy, "12").getWarningMinValue(), 0);

        // A choice reading is parcelled in its own fresh Parcel and must keep its chosen option,
        // its time and its editable flag.
        FlowsheetReading choice = reading("13", 3, "2024-03-05T08:30:00", "4:Poor", false, true);
        parcel = Parcel.obtain();
        choice.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FlowsheetReading choiceCopy = FlowsheetReading.CREATOR.createFromParcel(parcel);
        // For a choice, the displayed value is the option's text whatever number of decimals is
        // passed.
        assertEquals("Poor", choiceCopy.getReadingValue(true, 0));
        assertEquals("4", choiceCopy.getCustomListValue().getId());
        assertEquals(DateUtil.stringToDate("2024-03-05T08:30:00"), choiceCopy.getInstantTaken());
        assertTrue(choiceCopy.isEditable());
    }

    /**
     * getReadingValue(true, n) formats for display with grouping and n decimals, while
     * getReadingValue(false, n) gives the plain number for the entry field. Rows 11 and 14 are not
     * in the flowsheet, since these calls need no row.
     */
    @Test
    public void valuesShowWithTheRowsDecimals()
    {
        FlowsheetReading steps = numeric("12", "2024-03-05T08:30:00", "8450");
        assertEquals("8,450", steps.getReadingValue(true, 0));
        // The entry field takes the value without grouping or trailing zeros.
        assertEquals("8450", steps.getReadingValue(false, 0));
        FlowsheetReading weight = numeric("11", "2024-03-05T08:30:00", "180");
        // With one decimal, 180 shows as 180.0 for display but 180 for entry, and 180.64 shows as
        // 180.6.
        assertEquals("180.0", weight.getReadingValue(true, 1));
        assertEquals("180", weight.getReadingValue(false, 1));
        assertEquals("180.6", numeric("11", "2024-03-05T08:30:00", "180.64").getReadingValue(true, 1));
        // A type 2 reading is text and is shown as sent.
        assertEquals("Knee sore", reading("14", 2, "2024-03-05T08:30:00", "Knee sore", false, true).getReadingValue(true, 0));
    }

    /**
     * Warning ranges are checked with isAbnormal against the row's limits, and the sign of an
     * entered value is checked by its data type.
     */
    @Test
    public void warningRangesMarkAbnormalValuesAndSignsLimitEntries()
    {
        Flowsheet flowsheet = flowsheet(false);
        FlowsheetRow systolic = row(flowsheet, "5");
        // A value on a warning limit is normal.
        assertFalse(FlowsheetHelper.isAbnormal(140, systolic));
        // Just past the upper limit: 140.5 is abnormal while 140 is not, and likewise 89 is
        // abnormal while 90 is not, so both ends are strict.
        assertTrue(FlowsheetHelper.isAbnormal(140.5, systolic));
        assertFalse(FlowsheetHelper.isAbnormal(90, systolic));
        assertTrue(FlowsheetHelper.isAbnormal(89, systolic));
        // Steps have a lower warning limit only.
        assertFalse(FlowsheetHelper.isAbnormal(1000000, row(flowsheet, "12")));
        // 4999 is one below the lower limit of 5000 and so is abnormal. A very large count is
        // normal because row 12 has no upper limit.
        assertTrue(FlowsheetHelper.isAbnormal(4999, row(flowsheet, "12")));

        // A blood pressure part must be above zero; other data types take any sign.
        FlowsheetReading check = new FlowsheetReading();
        check.setRowValueType(FlowsheetRowValueType.NUMERIC);
        check.setDataType(1);
        check.setNumericValue(0);
        assertFalse(check.isValidPerSign());
        // NaN fails the check just as zero does.
        check.setNumericValue(Double.NaN);
        assertFalse(check.isValidPerSign());
        check.setNumericValue(1);
        assertTrue(check.isValidPerSign());
        // Data type 0, as on row 12, accepts a negative value.
        check.setDataType(0);
        check.setNumericValue(-5);
        assertTrue(check.isValidPerSign());
        // Data type 2, the diastolic part, also counts as blood pressure.
        assertTrue(FlowsheetHelper.isBloodPressure(2) && !FlowsheetHelper.isBloodPressure(0));
    }

    /**
     * storeReadings stores every reading in the Session for episode E1. It joins a systolic and a
     * diastolic taken at the same instant into one FlowsheetTwoReadings under the systolic row,
     * and records each row's last reading time.
     */
    @Test
    public void bloodPressurePartsTakenTogetherArePairedAndTheLastReadingsKept()
    {
        Flowsheet flowsheet = flowsheet(false);
        // The readings are given newest first, and the older blood pressure parts differ by one
        // second, so both sorting and exact-time pairing are exercised.
        TrackMyHealthActivity.storeReadings(flowsheet, Arrays.asList(
                numeric("8", "2024-03-09T08:00:00", "85"),
                numeric("5", "2024-03-09T08:00:00", "135"),
                numeric("5", "2024-03-01T08:00:00", "150"),
                numeric("8", "2024-03-01T08:00:01", "95"),
                numeric("12", "2024-03-02T08:00:00", "4000")));

        // The session keeps every reading, oldest first.
        List<FlowsheetReading> all = Session.getFlowsheetReadings("E1");
        // All five readings are kept unpaired, and the first is the oldest: the systolic of 150.
        assertEquals(5, all.size());
        assertEquals(150, all.get(0).getNumericValue(), 0);

        FlowsheetRowWithReadings bloodPressure = Session.getFlowsheetReadingsFullMap("E1").get("5");
        // The joined row stays under systolic ID 5 but takes the blood pressure name and ID, and
        // no entry remains under diastolic ID 8.
        assertEquals("Systolic/Diastolic", bloodPressure.getAdjustedRowName());
        assertEquals(FlowsheetRow.BLOOD_PRESSURE_ID, bloodPressure.getAdjustedRowId());
        assertNull(Session.getFlowsheetReadingsFullMap("E1").get("8"));
        List<FlowsheetReading> readings = bloodPressure.getReadings();
        // Two entries: the lone systolic of 150 first, as the oldest, then the pair of 135 over
        // 85.
        assertEquals(2, readings.size());
        // Parts taken a second apart are not one blood pressure.
        assertFalse(readings.get(0) instanceof FlowsheetTwoReadings);
        FlowsheetTwoReadings latest = (FlowsheetTwoReadings) readings.get(1);
        // getReadingValue gives the systolic value and getReadingValue2 the diastolic.
        assertEquals("135", latest.getReadingValue(true, 0));
        assertEquals("85", latest.getReadingValue2(true, 0));
        // The blood pressure row's last time is the pair's instant; the steps row's last time is
        // that of its only reading.
        assertEquals(DateUtil.stringToDate("2024-03-09T08:00:00"), FlowsheetHelper.getLastReadingsDate(flowsheet, "5"));
        assertEquals(DateUtil.stringToDate("2024-03-02T08:00:00"), FlowsheetHelper.getLastReadingsDate(flowsheet, "12"));
        // Row 13 had no readings but still gets an entry, with an empty list.
        assertEquals(0, Session.getFlowsheetReadingsFullMap("E1").get("13").getReadings().size());
    }

    /**
     * A timed flowsheet relates readings taken at one instant, while a day-entry flowsheet relates
     * those of one day. An entry is read-only when a related reading is not editable, like the
     * fourth reading here.
     */
    @Test
    public void anEntryHoldsTheReadingsOfItsDayOrTimeAndIsReadOnlyWithAClinicReading()
    {
        List<FlowsheetReading> readings = Arrays.asList(
                numeric("5", "2024-03-09T08:00:00", "135"),
                numeric("8", "2024-03-09T08:00:00", "85"),
                numeric("12", "2024-03-09T20:00:00", "4000"),
                reading("5", 1, "2024-03-10T08:00:00", "150", true, false));

        Flowsheet timed = flowsheet(false);
        TrackMyHealthActivity.storeReadings(timed, readings);
        // At 08:00 the two blood pressure parts relate; the steps taken at 20:00 on the same day
        // do not.
        assertEquals(2, FlowsheetHelper.getRelatedReadings(timed, DateUtil.stringToDate("2024-03-09T08:00:00")).size());
        assertTrue(FlowsheetHelper.isReadingEditable(timed, DateUtil.stringToDate("2024-03-09T08:00:00")));
        // A time thirty seconds after the read-only reading still finds it, so that entry is
        // read-only. An hour later nothing is found and the entry is editable.
        assertFalse(FlowsheetHelper.isReadingEditable(timed, DateUtil.stringToDate("2024-03-10T08:00:30")));
        assertTrue(FlowsheetHelper.isReadingEditable(timed, DateUtil.stringToDate("2024-03-10T09:00:00")));

        Flowsheet daily = flowsheet(true);
        TrackMyHealthActivity.storeReadings(daily, readings);
        // As a day entry, noon relates all three readings of that day, whatever their time.
        assertEquals(3, FlowsheetHelper.getRelatedReadings(daily, DateUtil.stringToDate("2024-03-09T12:00:00")).size());
        // Any time on the day of the read-only reading makes that day's entry read-only.
        assertFalse(FlowsheetHelper.isReadingEditable(daily, DateUtil.stringToDate("2024-03-10T23:00:00")));
        // A day with no readings relates none.
        assertTrue(FlowsheetHelper.getRelatedReadings(daily, DateUtil.stringToDate("2024-03-11T12:00:00")).isEmpty());
    }

    /**
     * makeListItems orders readings newest first and puts a FlowsheetReadingSectionHeader before
     * each month's readings. The header is titled This Month for the current month and with the
     * month and year otherwise.
     */
    @Test
    public void theListGroupsReadingsByMonthNewestFirst()
    {
        List<FlowsheetReading> items = FlowsheetRowDetailFragment.makeListItems(Arrays.asList(
                numeric("9", "2024-02-29T23:00:00", "70"),
                numeric("9", "2024-03-01T07:00:00", "72"),
                numeric("9", "2024-03-31T07:00:00", "74"),
                numeric("9", daysAgo(0, 0), "76")));
        // Four readings over three months give three headers plus four readings, seven items. The
        // reading at 23:00 on a month's last day stays in that month.
        assertEquals(7, items.size());
        assertEquals("This Month", ((FlowsheetReadingSectionHeader) items.get(0)).getTitle(_context));
        assertEquals(76, items.get(1).getNumericValue(), 0);
        assertEquals("March 2024", ((FlowsheetReadingSectionHeader) items.get(2)).getTitle(_context));
        assertEquals(74, items.get(3).getNumericValue(), 0);
        assertEquals(72, items.get(4).getNumericValue(), 0);
        assertEquals("February 2024", ((FlowsheetReadingSectionHeader) items.get(5)).getTitle(_context));
        // An empty list gives no items and no header.
        assertTrue(FlowsheetRowDetailFragment.makeListItems(new ArrayList<FlowsheetReading>()).isEmpty());
    }

    /**
     * Each DayWeekMonthYear range ends at the end of today. Its start is the beginning of today
     * for DAY, and a week, a month or a year back for the others.
     */
    @Test
    public void rangesRunFromTheirStartToTheEndOfToday()
    {
        Calendar end = Calendar.getInstance();
        end.setTime(DayWeekMonthYear.YEAR.getEndDate());
        // The end is today at 23:59, checked by hour and minute.
        assertTrue(DateUtil.isToday(end.getTime()));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, end.get(Calendar.MINUTE));
        assertEquals(DateUtil.getBeginningOfDay(new Date()), DayWeekMonthYear.DAY.getStartDate());
        // Counting both ends, the week spans 8 days: today and the seven days before it.
        assertEquals(8, DateUtil.daysInRange(DayWeekMonthYear.WEEK.getStartDate(), DayWeekMonthYear.WEEK.getEndDate(), 100));
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // The month and year starts are compared by day only, so the time of day they carry does
        // not matter.
        assertTrue(DateUtil.isSameDay(monthAgo.getTime(), DayWeekMonthYear.MONTH.getStartDate()));
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        assertTrue(DateUtil.isSameDay(yearAgo.getTime(), DayWeekMonthYear.YEAR.getStartDate()));
        // The stored range comes back as a position; an unknown one is a month.
        assertEquals(DayWeekMonthYear.WEEK, DayWeekMonthYear.get(DayWeekMonthYear.WEEK.getPosition()));
        assertEquals(DayWeekMonthYear.MONTH, DayWeekMonthYear.get(7));

        // The axis labels of a day are times; a range reaching into last year shows years.
        Date dayStart = DayWeekMonthYear.DAY.getStartDate();
        Date dayEnd = DayWeekMonthYear.DAY.getEndDate();
        // The first argument is the date to label and the other two are the range. A one-day range
        // labels with the TIME format.
        assertEquals(DateUtil.dateToString(_context, dayStart, DateUtil.DateFormatType.TIME),
                FlowsheetHelper.getDateForGraph(_context, dayStart, dayStart, dayEnd));
        Date yearStart = DayWeekMonthYear.YEAR.getStartDate();
        // The year range starts in the previous year, so its labels use the MEDIUM format, which
        // includes the year.
        assertEquals(DateUtil.dateToString(_context, yearStart, DateUtil.DateFormatType.MEDIUM),
                FlowsheetHelper.getDateForGraph(_context, yearStart, yearStart, dayEnd));
    }

    /**
     * Stores readings at fixed numbers of days before today, then builds the week's graph data
     * with getReadingsInRange and the line, bar and point builders.
     */
    @Test
    public void graphsTakeTheReadingsOfTheRangeAsLinesBarsByDayOrPoints()
    {
        Flowsheet flowsheet = flowsheet(false);
        // Blood pressures 10 and 3 days ago, steps 8, 2 and 0 days ago, and a choice one day ago.
        // The week reaches back seven days, so the readings from 8 and 10 days ago fall outside
        // it.
        TrackMyHealthActivity.storeReadings(flowsheet, Arrays.asList(
                numeric("5", daysAgo(10, 8), "128"), numeric("8", daysAgo(10, 8), "82"),
                numeric("5", daysAgo(3, 8), "122"), numeric("8", daysAgo(3, 8), "78"),
                numeric("12", daysAgo(8, 9), "9999"),
                numeric("12", daysAgo(2, 9), "3000"), numeric("12", daysAgo(2, 18), "2500"), numeric("12", daysAgo(0, 0), "100"),
                reading("13", 3, daysAgo(1, 9), "1:Great", false, true)));
        Date start = DayWeekMonthYear.WEEK.getStartDate();
        Date end = DayWeekMonthYear.WEEK.getEndDate();

        FlowsheetRowWithReadings bloodPressure = Session.getFlowsheetReadingsFullMap("E1").get("5");
        List<FlowsheetReading> week = FlowsheetRowDetailFragment.getReadingsInRange(bloodPressure.getReadings(), start, end);
        // Only the pair from three days ago falls in the week.
        assertEquals(1, week.size());
        DataSet[] line = FlowsheetRowDetailFragment.makeLineData(bloodPressure, week);
        // The diastolic values are a second line.
        assertEquals(2, line.length);
        assertEquals(1, line[1].size());
        // The first line carries the row's unit and holds numeric values.
        assertEquals("mmHg", line[0].getUnit());
        assertTrue(line[0].isNumeric());

        // Steps are summed by day: a bar for each day of the week, today's last.
        FlowsheetRowWithReadings steps = Session.getFlowsheetReadingsFullMap("E1").get("12");
        BarData bars = FlowsheetRowDetailFragment.makeBarData(steps,
                FlowsheetRowDetailFragment.getReadingsInRange(steps.getReadings(), start, end), start, end);
        // One bar for each of the 8 days in the range. Index 0 is seven days ago and has no steps.
        // Index 5 is two days ago and sums 3000 and 2500 to 5500. Index 7 is today, with 100.
        assertEquals(8, bars.size());
        assertEquals(0, bars.getRawValue(0), 0);
        assertEquals(5500, bars.getRawValue(5), 0);
        assertEquals(100, bars.getRawValue(7), 0);
        // A day's sum is held against the warning range, not its readings.
        assertFalse(bars.isAbnormal(bars.getRawValue(5)));
        // 5500 clears the lower warning limit of 5000 although each of its readings is below it,
        // while 100 does not.
        assertTrue(bars.isAbnormal(bars.getRawValue(7)));
        // A day's graph has one bar.
        Date today = DayWeekMonthYear.DAY.getStartDate();
        // From the start of today to its end the range is one day, so there is one bar.
        assertEquals(1, FlowsheetRowDetailFragment.makeBarData(steps,
                FlowsheetRowDetailFragment.getReadingsInRange(steps.getReadings(), today, end), today, end).size());

        // A choice is a point at the time it was made.
        FlowsheetRowWithReadings mood = Session.getFlowsheetReadingsFullMap("E1").get("13");
        DataSet[] points = FlowsheetRowDetailFragment.makePointData(mood,
                FlowsheetRowDetailFragment.getReadingsInRange(mood.getReadings(), start, end));
        // Yesterday's single choice is one point, and its set is not numeric.
        assertEquals(1, points[0].size());
        assertFalse(points[0].isNumeric());
    }
}
