/*
 * Provides the shared tab for usage by time range. A subclass supplies its ranges. onCreateView
 * starts a RangeUsageTask that queries mobile usage on the first SIM and Wi-Fi usage for each
 * range off the main thread. The task then appends one item_range_usage row per range, in the same
 * order. CustomRangeView reuses the same task and showRow for its single range.
 */
package app.club.dailydatausages.views;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.club.dailydatausages.d_fol.DataFormatter;
import app.club.dailydatausages.e_mod.UsageTotals;
import app.club.dailydatausages.e_mod.TimeRange;
import app.club.dailydatausages.helper.NetworkUsageQuery;

import com.my.dailydatausagemonitor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A data usage tab: one row per range, with its title and its mobile and Wi-Fi usage. Each tab
 * names its ranges.
 */
public abstract class RangeUsageView extends Fragment {

    /**
     * Called on the main thread each time the view is created, before the query starts.
     */
    protected abstract List<TimeRange> getRanges(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_range_usage, container, false);
        // Every view creation starts a new task, and its rows are appended to the new layout.
        new RangeUsageTask(getContext(), (LinearLayout) view.findViewById(R.id.rangeRows), getRanges(getContext())).execute();
        return view;
    }

    /**
     * Fills a row from item_range_usage with a range's title and its mobile and Wi-Fi usage.
     */
    static void showRow(View row, String title, UsageTotals mobile, UsageTotals wifi) {
        // Each figure is received plus sent: 1024 received and 512 sent are shown as format(1536).
        Context context = row.getContext();
        ((TextView) row.findViewById(R.id.txtRangeTitle)).setText(title);
        ((TextView) row.findViewById(R.id.txtRangeMobile)).setText(context.getString(R.string.mobile_usage,
                DataFormatter.format(mobile.getReceived() + mobile.getSent())));
        ((TextView) row.findViewById(R.id.txtRangeWifi)).setText(context.getString(R.string.wifi_usage,
                DataFormatter.format(wifi.getReceived() + wifi.getSent())));
    }

    /**
     * Queries each range's mobile usage (the first SIM) and Wi-Fi usage off the main thread, then
     * adds one row per range. A failed query shows no rows.
     */
    static class RangeUsageTask extends AsyncTask<Void, Void, List<UsageTotals[]>> {
        /**
         * Keeps the application context, not the fragment's, so the task holds no screen. The row
         * container is held weakly.
         */
        private final WeakReference<LinearLayout> rowsRef;
        private final Context context;
        private final List<TimeRange> ranges;

        RangeUsageTask(Context context, LinearLayout rows, List<TimeRange> ranges) {
            this.context = context.getApplicationContext();
            this.rowsRef = new WeakReference<>(rows);
            this.ranges = ranges;
        }

        @Override
        public List<UsageTotals[]> doInBackground(Void... voids) {
            try {
                // Only the first SIM's saved id is used, and it is null if none was saved.
                String simIdFirst = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).getString("ImsiSimOne", null);
                NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                List<UsageTotals[]> usage = new ArrayList<>();
                for (TimeRange range : ranges) {
                    // Index 0 is mobile and index 1 is Wi-Fi, and onPostExecute reads them in that
                    // order.
                    usage.add(new UsageTotals[]{
                            NetworkUsageQuery.getMobileUsage(range.getStartTime(), range.getEndTime(), simIdFirst, manager),
                            NetworkUsageQuery.getWifiUsage(range.getStartTime(), range.getEndTime(), manager)});
                }
                return usage;
            } catch (Exception e) {
                // A failure in any range drops the whole result, so no rows are shown.
                return null;
            }
        }

        @Override
        public void onPostExecute(List<UsageTotals[]> usage) {
            LinearLayout rows = rowsRef.get();
            if (usage == null || rows == null) {
                return;
            }
            // usage.get(i) belongs to ranges.get(i), because both are built in the same order.
            for (int i = 0; i < usage.size(); i++) {
                // The row is inflated with its parent for layout params but not attached. addView
                // attaches it after it is filled.
                View row = LayoutInflater.from(rows.getContext()).inflate(R.layout.item_range_usage, rows, false);
                showRow(row, ranges.get(i).getTitle(), usage.get(i)[0], usage.get(i)[1]);
                rows.addView(row);
            }
        }
    }
}
