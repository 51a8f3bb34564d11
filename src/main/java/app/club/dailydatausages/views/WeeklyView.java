/*
 * Weekly tab: takes its ranges from DataUsageRanges.getWeeklyRanges, and the shared RangeUsageView
 * fills in the rows.
 */
package app.club.dailydatausages.views;

import android.content.Context;

import app.club.dailydatausages.d_fol.DataUsageRanges;
import app.club.dailydatausages.e_mod.TimeRange;

import java.util.List;

public class WeeklyView extends RangeUsageView {

    @Override
    protected List<TimeRange> getRanges(Context context) {
        return DataUsageRanges.getWeeklyRanges(context);
    }
}
