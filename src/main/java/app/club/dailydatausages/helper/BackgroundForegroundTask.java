/*
 * Builds the per-app usage list for one network and period on a background thread, then shows it.
 * doInBackground resolves the period to a TimeRange, queries a summary of the whole period for
 * Wi-Fi or for the chosen SIM's subscriber id, and merges the returned buckets into one AppUsage
 * per uid. The rows are then sorted by total bytes. onPostExecute hands the rows to a RecyclerView
 * adapter and switches between the list and the no-data layout.
 */
package app.club.dailydatausages.helper;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.club.dailydatausages.d_fol.DataFormatter;
import app.club.dailydatausages.d_fol.DataUsageRanges;
import app.club.dailydatausages.e_mod.TimeRange;

import com.my.dailydatausagemonitor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists each app's foreground and background bytes on one network over one period, largest first.
 * period is a period spinner position (see DataUsageRanges.getPeriodEntry); networkIndex is the
 * network: 0 the first SIM, 1 the second SIM, 2 Wi-Fi.
 */
public class BackgroundForegroundTask extends AsyncTask<Void, Void, List<BackgroundForegroundTask.AppUsage>> {
    /**
     * The views and context are held weakly so that a running task does not keep a closed screen
     * alive. If the context is gone before the query runs, the exception is caught and an empty
     * list is returned.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<ProgressBar> progressRef;
    private final WeakReference<RecyclerView> listRef;
    private final WeakReference<RelativeLayout> noDataRef;
    private final int period;
    private final int networkIndex;

    public BackgroundForegroundTask(Context context, ProgressBar progressBar, RecyclerView recyclerView, int period, int networkIndex, RelativeLayout noDataLayout) {
        this.contextRef = new WeakReference<>(context);
        this.progressRef = new WeakReference<>(progressBar);
        this.listRef = new WeakReference<>(recyclerView);
        this.noDataRef = new WeakReference<>(noDataLayout);
        this.period = period;
        this.networkIndex = networkIndex;
    }

    @Override
    public void onPreExecute() {
        progressRef.get().setVisibility(View.VISIBLE);
    }

    /**
     * A failed query gives no rows.
     */
    @Override
    public List<AppUsage> doInBackground(Void... voids) {
        List<AppUsage> rows = new ArrayList<>();
        try {
            Context context = contextRef.get();
            // The "MultipleSim" preferences hold each SIM's subscriber id under "ImsiSimOne" and
            // "ImsiSimTwo".
            SharedPreferences prefs = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
            NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            TimeRange range = DataUsageRanges.getPeriodEntry(period, context);
            NetworkStats stats;
            // Only 2 selects Wi-Fi. Index 1 reads "ImsiSimTwo", and every other value reads
            // "ImsiSimOne".
            if (networkIndex == 2) {
                stats = manager.querySummary(ConnectivityManager.TYPE_WIFI, null, range.getStartTime(), range.getEndTime());
            } else {
                // A key that was never saved gives a null subscriber id.
                String subscriberId = prefs.getString(networkIndex == 1 ? "ImsiSimTwo" : "ImsiSimOne", null);
                stats = manager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, range.getStartTime(), range.getEndTime());
            }
            // The summary can return several buckets for one uid, for example one per state, so
            // they are merged by uid. Insertion order is kept, and the stable sort leaves equal
            // totals in first-seen order.
            Map<Integer, AppUsage> byUid = new LinkedHashMap<>();
            // One Bucket is reused: getNextBucket overwrites it, so its values are read before the
            // next call.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                AppUsage app = byUid.get(bucket.getUid());
                if (app == null) {
                    // The uid's label is looked up only once, when the uid is first seen.
                    app = new AppUsage(appName(context.getPackageManager(), bucket.getUid()));
                    byUid.put(bucket.getUid(), app);
                }
                // Received and sent bytes are counted together.
                long bytes = bucket.getRxBytes() + bucket.getTxBytes();
                // Every state other than STATE_FOREGROUND, including the combined "all" state, is
                // added to background.
                if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                    app.foreground += bytes;
                } else {
                    app.background += bytes;
                }
            }
            stats.close();
            rows.addAll(byUid.values());
            // Rows are sorted by total, largest first. An app with 300 foreground and 0 background
            // bytes comes after one with 100 and 500, since 300 < 600.
            Collections.sort(rows, (a, b) -> Long.compare(b.foreground + b.background, a.foreground + a.background));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Finds a uid's display name in three steps. A uid with no packages shows as its number. A
     * shared uid uses its first package's label. If the label lookup fails, the first package name
     * is shown.
     */
    private static String appName(PackageManager pm, int uid) {
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            return String.valueOf(uid);
        }
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packages[0], 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packages[0];
        }
    }

    @Override
    public void onPostExecute(List<AppUsage> rows) {
        // If any view is gone, nothing is updated, and the progress bar is left as it was.
        if (progressRef.get() == null || listRef.get() == null || noDataRef.get() == null) {
            return;
        }
        progressRef.get().setVisibility(View.GONE);
        listRef.get().setAdapter(new AppUsageAdapter(rows));
        // An empty result, including one from a failed query, hides the list and shows the no-data
        // layout.
        listRef.get().setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        noDataRef.get().setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the accumulated bytes for one uid. The counters are mutated in place while the buckets
     * are merged.
     */
    public static class AppUsage {
        final String name;
        long foreground;
        long background;

        AppUsage(String name) {
            this.name = name;
        }
    }

    /**
     * Binds each AppUsage to an item_app_usage row. The adapter keeps the list it is given.
     */
    static class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.Row> {
        private final List<AppUsage> rows;

        AppUsageAdapter(List<AppUsage> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_usage, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Row holder, int position) {
            AppUsage app = rows.get(position);
            Context context = holder.itemView.getContext();
            holder.name.setText(app.name);
            // Both byte counts are formatted with DataFormatter.format and then inserted into
            // their string resources.
            holder.foreground.setText(context.getString(R.string.foreground_usage, DataFormatter.format(app.foreground)));
            holder.background.setText(context.getString(R.string.background_usage_value, DataFormatter.format(app.background)));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class Row extends RecyclerView.ViewHolder {
            final TextView name, foreground, background;

            Row(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.txtAppName);
                foreground = itemView.findViewById(R.id.txtForeground);
                background = itemView.findViewById(R.id.txtBackground);
            }
        }
    }
}
