package app.club.dailydatausages.Activity;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.d_fol.DataFormatter;
import app.club.dailydatausages.d_fol.DataUsageRanges;
import app.club.dailydatausages.d_fol.PermissionChecks;
import app.club.dailydatausages.e_mod.TimeRange;
import app.club.dailydatausages.e_mod.UsageTotals;

import com.google.android.gms.ads.AdView;
import com.my.dailydatausagemonitor.R;

import java.lang.ref.WeakReference;

public class HotSpotUsageActivity extends ImmersiveAppCompatActivity {

    public SwipeRefreshLayout swipeRefresh;
    public Spinner periodSpinner;
    public ProgressBar progressBar;
    TextView txtReceived;
    TextView txtSent;
    TextView txtTotal;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_hot_spot_usage);
        loadBannerAd((AdView) findViewById(R.id.adView));
        ((ImageView) findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // On API 23+, sends the user to the missing-permission screen and finishes this one, so
        // Back does not return here without access.
        redirectIfNoAccess();
        setupViews();
        this.periodSpinner.setSelection(2);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setupViews() {
        try {
            this.txtReceived = (TextView) findViewById(R.id.txtReceived);
            this.txtSent = (TextView) findViewById(R.id.txtSent);
            this.txtTotal = (TextView) findViewById(R.id.txtTotal);
            this.periodSpinner = (Spinner) findViewById(R.id.spinner);
            this.progressBar = (ProgressBar) findViewById(R.id.dataUsageMProgressBar);
            this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.hotspotUsageSwipeRefreshLayout);
            // The order of these labels sets the period index passed to DataUsageTask. It must
            // stay in step with DataUsageRanges.getPeriodEntry (0 = last hour … 6 = all time).
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, new String[]{getResources().getString(R.string.last_hour), getResources().getString(R.string.last_tweleve_hours), getResources().getString(R.string.today), getResources().getString(R.string.yesterday), getResources().getString(R.string.week), getResources().getString(R.string.month), getResources().getString(R.string.all_time)});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.periodSpinner.setAdapter(adapter);
            this.periodSpinner.setSelection(0);
            // Every selection, including the initial one, starts a fresh DataUsageTask. Only the
            // position travels to the task, not the label.
            this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    new DataUsageTask(HotSpotUsageActivity.this.getApplicationContext(), HotSpotUsageActivity.this.txtReceived, HotSpotUsageActivity.this.txtSent, HotSpotUsageActivity.this.txtTotal, HotSpotUsageActivity.this.progressBar, i).execute();
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    new DataUsageTask(HotSpotUsageActivity.this.getApplicationContext(), HotSpotUsageActivity.this.txtReceived, HotSpotUsageActivity.this.txtSent, HotSpotUsageActivity.this.txtTotal, HotSpotUsageActivity.this.progressBar, HotSpotUsageActivity.this.periodSpinner.getSelectedItemPosition()).execute();
                    // The swipe indicator is cleared at once. The task's own progress bar shows
                    // the load instead.
                    HotSpotUsageActivity.this.swipeRefresh.setRefreshing(false);
                }
            });

        } catch (Exception ex) {
        }
    }

    private void redirectIfNoAccess() {
        try {
            // Runtime permissions and usage access only apply from API 23, so older devices skip
            // both checks.
            if (Build.VERSION.SDK_INT > 22) {
                if (!PermissionChecks.hasPhoneStatePermission(getApplicationContext())) {
                    startActivity(new Intent(this, PhoneStateActivity.class));
                    finish();
                } else if (!PermissionChecks.hasUsageAccess(getApplication())) {
                    startActivity(new Intent(this, UsageAccessActivity.class));
                    finish();
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Loads byte totals off the UI thread. Weak references let the activity and its views be
     * collected while a query is still running.
     */
    private static class DataUsageTask extends AsyncTask<Void, Void, UsageTotals> {
        static final boolean assertEnabled = true;

        private final WeakReference<Context> contextRef;
        private final WeakReference<ProgressBar> progressRef;
        private int period;
        private WeakReference<TextView> receivedRef;
        private WeakReference<TextView> sentRef;
        private WeakReference<TextView> totalRef;


        DataUsageTask(Context context, TextView textView, TextView textView2, TextView textView3, ProgressBar progressBar, int i) {
            this.contextRef = new WeakReference<>(context);
            this.receivedRef = new WeakReference<>(textView);
            this.sentRef = new WeakReference<>(textView2);
            this.totalRef = new WeakReference<>(textView3);
            this.progressRef = new WeakReference<>(progressBar);
            this.period = i;
        }

        public void onPreExecute() {
            this.progressRef.get().setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Returns received and sent bytes for the selected period. Any uncaught exception returns
         * the totals object as it stands.
         */
        public UsageTotals doInBackground(Void... voidArr) {
            UsageTotals usageTotals = new UsageTotals();
            long rx;
            long tx;
            try {
                // Reads the SIM layout from the "MultipleSim" preferences. A missing IsDualSim key
                // counts as single SIM.
                SharedPreferences sharedPreferences = this.contextRef.get().getSharedPreferences("MultipleSim", 0);
                Boolean isDualSim = sharedPreferences.getBoolean("IsDualSim", false);
                String string = sharedPreferences.getString("ImsiSimOne", null);
                String string2 = sharedPreferences.getString("ImsiSimTwo", null);
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) this.contextRef.get().getSystemService(Context.NETWORK_STATS_SERVICE);
                // Position 2 ("Today") gives getTodayEntry; a period outside 0..6 gives an empty range.
                TimeRange timeRange = DataUsageRanges.getPeriodEntry(this.period, this.contextRef.get());
                if (isDualSim) {

                    if (!assertEnabled && networkStatsManager == null) {
                        throw new AssertionError();
                    }
                    try {
                        NetworkStats networkStats;
                        NetworkStats networkStats2;
                        try {
                            // One mobile summary is queried per stored subscriber id. A
                            // RemoteException on either query reports zero for both directions.
                            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, string, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                            networkStats2 = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, string2, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            usageTotals.setReceived(0L);
                            usageTotals.setSent(0L);
                            return usageTotals;
                        }
                        try {
                            NetworkStats wifiStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, null, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                            if (wifiStats != null) {
                                wifiStats.close();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } finally {
                            // The SIM totals are reported whether or not the Wi-Fi query succeeds.
                            tx = 0;
                            rx = 0;
                            if (networkStats != null) {
                                // One Bucket object is reused and refilled by each getNextBucket
                                // call.
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                while (networkStats.hasNextBucket()) {
                                    networkStats.getNextBucket(bucket);
                                    // Traffic attributed to removed apps is left out of the
                                    // totals.
                                    if (bucket.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                                        tx += bucket.getTxBytes();
                                        rx += bucket.getRxBytes();
                                    }
                                }
                            }
                            // Both SIMs add into the same tx/rx sums. For example, 40 + 60 bytes
                            // received gives 100.
                            if (networkStats2 != null) {
                                NetworkStats.Bucket bucket2 = new NetworkStats.Bucket();
                                while (networkStats2.hasNextBucket()) {
                                    networkStats2.getNextBucket(bucket2);
                                    if (bucket2.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                                        tx += bucket2.getTxBytes();
                                        rx += bucket2.getRxBytes();
                                    }
                                }
                            }
                            // Summaries are closed only after both have been fully read.
                            if (networkStats != null) {
                                networkStats.close();
                            }
                            if (networkStats2 != null) {
                                networkStats2.close();
                            }
                            usageTotals.setReceived(rx);
                            usageTotals.setSent(tx);
                        }
                        return usageTotals;
                    } catch (Exception e) {
                        e.printStackTrace();
                        usageTotals.setReceived(0L);
                        usageTotals.setSent(0L);
                        return usageTotals;
                    }
                }
                // Single SIM: mobile traffic for the first subscriber id plus all Wi-Fi traffic
                // (null subscriber) make up one combined total.
                NetworkStats querySummary;
                NetworkStats querySummary2;
                try {
                    if (!assertEnabled && networkStatsManager == null) {
                        throw new AssertionError();
                    }
                    querySummary = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, string, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                    querySummary2 = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, null, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                    usageTotals.setReceived(0L);
                    usageTotals.setSent(0L);
                    return usageTotals;
                }
                // The counters start at zero here, so a null summary just adds nothing.
                rx = 0;
                tx = 0;
                if (querySummary != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    while (querySummary.hasNextBucket()) {
                        querySummary.getNextBucket(bucket);
                        if (bucket.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                            tx += bucket.getTxBytes();
                            rx += bucket.getRxBytes();
                        }
                    }
                }
                if (querySummary2 != null) {
                    NetworkStats.Bucket bucket2 = new NetworkStats.Bucket();
                    while (querySummary2.hasNextBucket()) {
                        querySummary2.getNextBucket(bucket2);
                        if (bucket2.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                            tx += bucket2.getTxBytes();
                            rx += bucket2.getRxBytes();
                        }
                    }
                }
                if (querySummary != null) {
                    querySummary.close();
                }
                if (querySummary2 != null) {
                    querySummary2.close();
                }
                usageTotals.setReceived(rx);
                usageTotals.setSent(tx);
                return usageTotals;

            } catch (Exception ex) {
                return usageTotals;
            }
        }

        /**
         * Views are updated only if all four are still alive. If the activity has gone, the result
         * is dropped.
         */
        public void onPostExecute(UsageTotals usageTotals) {
            try {
                if (this.progressRef.get() != null && this.receivedRef.get() != null && this.sentRef.get() != null && this.totalRef.get() != null) {
                    this.progressRef.get().setVisibility(View.GONE);
                    this.receivedRef.get().setText(DataFormatter.format(usageTotals.getReceived()));
                    this.sentRef.get().setText(DataFormatter.format(usageTotals.getSent()));
                    // Total is received plus sent, e.g. 300 + 200 = 500 bytes before formatting.
                    this.totalRef.get().setText(DataFormatter.format(usageTotals.getReceived() + usageTotals.getSent()));
                }
            } catch (Exception e) {
            }
            super.onPostExecute(usageTotals);
        }
    }
}
