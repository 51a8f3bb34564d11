/*
 * Holds a titled pair of start and end calendars, read back as millisecond bounds for usage
 * queries.
 */
package app.club.dailydatausages.e_mod;

import java.util.Calendar;

/**
 * One titled time range, as DataUsageRanges builds it.
 */
public class TimeRange {
    private Calendar start;
    private Calendar end;
    private String title;

    public void setStartDate(Calendar start) {
        this.start = start;
    }

    public void setEndDate(Calendar end) {
        this.end = end;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    /**
     * Both dates must be set before the millisecond getters are called.
     */
    public long getStartTime() {
        return start.getTimeInMillis();
    }

    public long getEndTime() {
        return end.getTimeInMillis();
    }

    public String getTitle() {
        return title;
    }
}
