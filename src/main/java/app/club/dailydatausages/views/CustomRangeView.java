/*
 * Provides a tab where the user picks a start day and an end day. On the button press it builds
 * one TimeRange from the start of the first day to the end of the second and runs the shared
 * RangeUsageTask on it. An end before the start only shows a toast and queries nothing.
 */
package app.club.dailydatausages.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.club.dailydatausages.e_mod.TimeRange;

import com.my.dailydatausagemonitor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

/**
 * The seventh data usage tab: usage from the start of one chosen day to the end of another.
 */
public class CustomRangeView extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_custom_range, container, false);
        final DatePicker startPicker = view.findViewById(R.id.startDatePicker);
        final DatePicker endPicker = view.findViewById(R.id.endDatePicker);
        final LinearLayout rows = view.findViewById(R.id.rangeRows);
        view.findViewById(R.id.btnShowUsage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar start = midnightOf(startPicker);
                Calendar end = midnightOf(endPicker);
                // The same day for both pickers passes, because only a strictly earlier end is
                // rejected. It covers that one day.
                if (end.before(start)) {
                    Toast.makeText(getContext(), R.string.end_before_start, Toast.LENGTH_LONG).show();
                    return;
                }
                // The title is formatted before the end moves forward, so it shows the chosen end
                // day rather than the day after.
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                TimeRange range = new TimeRange();
                range.setTitle(df.format(start.getTime()) + " - " + df.format(end.getTime()));
                // The end day is counted whole, up to midnight after it.
                end.add(Calendar.DATE, 1);
                range.setStartDate(start);
                range.setEndDate(end);
                // Earlier results are removed first, so each press shows only the newest range.
                rows.removeAllViews();
                new RangeUsageView.RangeUsageTask(getContext(), rows, Collections.singletonList(range)).execute();
            }
        });
        return view;
    }

    /** The start of the day a picker shows. */
    private static Calendar midnightOf(DatePicker picker) {
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, including hour and milliseconds. Without it, the current
        // time of day would carry into the range bounds.
        day.clear();
        day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return day;
    }
}
