package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.support.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * FlowsheetReadingSectionHeader is a reading that represents a section header row within the flowsheet row detail list.
 */
class FlowsheetReadingSectionHeader extends FlowsheetReading {

    //region members
    private final Date _date;
    //endregion

    /**
     * Contructor for FlowsheetReadingSectionHeader that accepts a globalDate the section is located within.
     * @param globalDate The date the row and its subsequent rows reside.
     */
    public FlowsheetReadingSectionHeader(Date globalDate) {
        // Holds the given Date by reference. All inherited reading fields keep their defaults, so
        // only the date drives this header.
        _date = globalDate;
    }

    //region getters

    /**
     * Gets the title this section will display.
     * <p>
     *     If this section has no Date (null) then the string returned will be empty (won't be null).
     *     If this section's date is in the current month, the "this month" string is returned.
     *     All other Date values will return string in the month and year format.
     * </p>
     *
     * @param context The application context
     * @return The title string this section will display.
     */
    public String getTitle(@NonNull Context context) {
        if ( _date == null ) {
            return "";
        } else if ( DateUtil.isSameMonth(_date, new Date()) ) {
            return context.getString(R.string.wp_flowsheet_row_detail_this_month);
        } else {
            return DateUtil.dateToString(context, _date, DateUtil.DateFormatType.MONTH_YEAR);
        }
    }

    //endregion
}
