package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * Different time spans in days, weeks, months, or years
 */
public enum DayWeekMonthYear
{
    /**
     * Positions 0 to 3 give the order of the spans. getPosition mirrors them for right-to-left
     * layouts.
     */
    DAY(0)
    {
        @Override
        public Date getStartDate()
        {
            // Unlike the other spans, DAY starts at the beginning of today rather than a full
            // period back.
            return DateUtil.getBeginningOfDay(new Date());
        }
    },
    WEEK(1)
    {
        @Override
        public Date getStartDate()
        {
            return DateUtil.getDateOneWeekAgo();
        }
    },
    MONTH(2)
    {
        @Override
        public Date getStartDate()
        {
            return DateUtil.getDateOneMonthAgo();
        }
    },
    YEAR(3)
    {
        @Override
        public Date getStartDate()
        {
            return DateUtil.getDateOneYearAgo();
        }
    };

    private int _position;

    DayWeekMonthYear(int pos)
    {
        _position = pos;
    }

    /**
     * Gets the position of the time span.
     * @return The position of the time span.
     */
    public int getPosition()
    {
        if(MyChartManager.isRightToLeft())
        {
            // Mirrors the order, so DAY becomes 3 and YEAR becomes 0. The 3 must equal the highest
            // position, so adding a span means changing it.
            return 3 - _position;
        }
        return _position;
    }

    /**
     * Returns the time span at the given position.
     * @param pos The position you want
     * @return A {@link DayWeekMonthYear}, or {@link #MONTH} if none exists at that position.
     */
    public static DayWeekMonthYear get(int pos)
    {
        for(DayWeekMonthYear span : values())
        {
            if(span.getPosition() == pos)
            {
                return span;
            }
        }
        // Any position with no match falls back to MONTH.
        return MONTH;
    }

    /**
     * Gets the date to start for this type of time span: one week prior, one month prior, etc.
     * @return The starting date.
     */
    public abstract Date getStartDate();

    /**
     * Gets the date to end for this type of time span.
     * @return The ending date.
     */
    public Date getEndDate()
    {
        // Every span ends at the end of today.
        return DateUtil.getEndOfDay(new Date());
    }
}
