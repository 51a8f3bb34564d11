/*
 * Shows how many bytes were received, sent and in total over a period the user picks from a
 * spinner. onCreate first sends the user to a permission screen when phone-state or usage access
 * is missing, then wires the views; choosing a period or pulling to refresh starts a new
 * DataUsageTask with the spinner position. The task reads SIM settings from the "MultipleSim"
 * preferences and sums NetworkStatsManager summary buckets off the main thread. It then writes the
 * formatted totals into the three text views and hides the progress bar. The task holds the views
 * and context only through weak references, so it does not keep them alive.
 */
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

import com.my.dailydatausagemonitor.R;

import java.lang.ref.WeakReference;

public class HotSpotUsageActivity extends ImmersiveAppCompatActivity {

    /**
     * Filled once by setupViews; the spinner's selected position is the period index used by both
     * the selection and the refresh listeners.
     */
    public SwipeRefreshLayout swipeRefresh;
    public Spinner periodSpinner;
    public ProgressBar progressBar;
    TextView txtReceived;
    TextView txtSent;
    TextView txtTotal;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_hot_spot_usage);
        loadBannerAd(findViewById(R.id.adView));
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // redirectIfNoAccess may call finish(), but finish() does not return early, so setupViews
        // and the selection below still run.
        redirectIfNoAccess();
        setupViews();
        // Replaces the position 0 set in setupViews, so the screen opens on the third label,
        // "today", and the selection listener loads data for it.
        this.periodSpinner.setSelection(2);
    }

    /**
     * The toolbar home item acts like the back key; any other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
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
            this.txtReceived = findViewById(R.id.txtReceived);
            this.txtSent = findViewById(R.id.txtSent);
            this.txtTotal = findViewById(R.id.txtTotal);
            this.periodSpinner = findViewById(R.id.spinner);
            this.progressBar = findViewById(R.id.dataUsageMProgressBar);
            this.swipeRefresh = findViewById(R.id.hotspotUsageSwipeRefreshLayout);
            // The order of these labels sets the period index passed to DataUsageTask. It must
            // stay in step with DataUsageRanges.getPeriodEntry (0 = last hour … 6 = all time).
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, new String[]{getResources().getString(R.string.last_hour), getResources().getString(R.string.last_tweleve_hours), getResources().getString(R.string.today), getResources().getString(R.string.yesterday), getResources().getString(R.string.week), getResources().getString(R.string.month), getResources().getString(R.string.all_time)});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.periodSpinner.setAdapter(adapter);
            this.periodSpinner.setSelection(0);
            this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each selection starts a fresh task with the chosen index; the application
                    // context is passed so the task never holds the activity itself.
                    new DataUsageTask(HotSpotUsageActivity.this.getApplicationContext(), HotSpotUsageActivity.this.txtReceived, HotSpotUsageActivity.this.txtSent, HotSpotUsageActivity.this.txtTotal, HotSpotUsageActivity.this.progressBar, position).execute();
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // A refresh reuses the period currently selected in the spinner.
                    new DataUsageTask(HotSpotUsageActivity.this.getApplicationContext(), HotSpotUsageActivity.this.txtReceived, HotSpotUsageActivity.this.txtSent, HotSpotUsageActivity.this.txtTotal, HotSpotUsageActivity.this.progressBar, HotSpotUsageActivity.this.periodSpinner.getSelectedItemPosition()).execute();
                    // The swipe indicator is stopped at once; progress for the new query is shown
                    // by progressBar, which the task shows and hides.
                    HotSpotUsageActivity.this.swipeRefresh.setRefreshing(false);
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Runs only above LOLLIPOP_MR1, that is API 23 and later, where NetworkStatsManager exists and
     * runtime permissions apply. Phone-state permission is checked first, so a user missing both
     * is sent to PhoneStateActivity, whose grant path leads on to UsageAccessActivity.
     */
    private void redirectIfNoAccess() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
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
     * Static, so it keeps no implicit reference to the activity; the context and views may already
     * be cleared from their weak references by the time the task finishes.
     */
    private static class DataUsageTask extends AsyncTask<Void, Void, UsageTotals> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<ProgressBar> progressRef;
        /**
         * Fixed at construction; a later spinner change starts a separate task rather than
         * changing this one.
         */
        private int period;
        private WeakReference<TextView> receivedRef;
        private WeakReference<TextView> sentRef;
        private WeakReference<TextView> totalRef;


        DataUsageTask(Context context, TextView receivedText, TextView sentText, TextView totalText, ProgressBar progressBar, int period) {
            this.contextRef = new WeakReference<>(context);
            this.receivedRef = new WeakReference<>(receivedText);
            this.sentRef = new WeakReference<>(sentText);
            this.totalRef = new WeakReference<>(totalText);
            this.progressRef = new WeakReference<>(progressBar);
            this.period = period;
        }

        /**
         * Runs on the main thread before doInBackground, showing the progress bar that
         * onPostExecute hides again.
         */
        public void onPreExecute() {
            this.progressRef.get().setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. On a dual-SIM device it sums the mobile summaries of both
         * stored subscriber IDs; otherwise it sums the mobile summary for the first subscriber ID
         * plus the Wi-Fi summary. A RemoteException from a query gives zero received and sent.
         */
        public UsageTotals doInBackground(Void... voids) {
            UsageTotals usageTotals = new UsageTotals();
            long rx;
            long tx;
            try {
                // IsDualSim defaults to false and both subscriber IDs to null when nothing has
                // been stored under these keys.
                SharedPreferences sharedPreferences = this.contextRef.get().getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
                Boolean isDualSim = sharedPreferences.getBoolean("IsDualSim", false);
                String imsiSimOne = sharedPreferences.getString("ImsiSimOne", null);
                String imsiSimTwo = sharedPreferences.getString("ImsiSimTwo", null);
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) this.contextRef.get().getSystemService(Context.NETWORK_STATS_SERVICE);
                // Position 2 ("Today") gives getTodayEntry; a period outside 0..6 gives an empty range.
                TimeRange timeRange = DataUsageRanges.getPeriodEntry(this.period, this.contextRef.get());
                if (isDualSim) {

                    try {
                        NetworkStats simOneStats;
                        NetworkStats simTwoStats;
                        try {
                            // Both SIM queries share one try, so a RemoteException on either gives
                            // zero totals rather than a partial sum.
                            simOneStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, imsiSimOne, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                            simTwoStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, imsiSimTwo, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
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
                            if (simOneStats != null) {
                                // One Bucket object is reused: getNextBucket overwrites it on each
                                // call, so its values are added before the next call.
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                while (simOneStats.hasNextBucket()) {
                                    simOneStats.getNextBucket(bucket);
                                    // Buckets under UID_REMOVED, the traffic of apps no longer
                                    // installed, are left out of the sums.
                                    if (bucket.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                                        tx += bucket.getTxBytes();
                                        rx += bucket.getRxBytes();
                                    }
                                }
                            }
                            if (simTwoStats != null) {
                                NetworkStats.Bucket bucket2 = new NetworkStats.Bucket();
                                while (simTwoStats.hasNextBucket()) {
                                    simTwoStats.getNextBucket(bucket2);
                                    if (bucket2.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                                        tx += bucket2.getTxBytes();
                                        rx += bucket2.getRxBytes();
                                    }
                                }
                            }
                            // Closed only after both loops have read every bucket.
                            if (simOneStats != null) {
                                simOneStats.close();
                            }
                            if (simTwoStats != null) {
                                simTwoStats.close();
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
                NetworkStats mobileStats;
                NetworkStats wifiStats;
                try {
                    mobileStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, imsiSimOne, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                    wifiStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, null, timeRange.getStart().getTimeInMillis(), timeRange.getEnd().getTimeInMillis());
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                    usageTotals.setReceived(0L);
                    usageTotals.setSent(0L);
                    return usageTotals;
                }
                // Example: mobile buckets of 100 received and 20 sent plus Wi-Fi buckets of 50
                // received and 5 sent give received 150 and sent 25.
                rx = 0;
                tx = 0;
                if (mobileStats != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    while (mobileStats.hasNextBucket()) {
                        mobileStats.getNextBucket(bucket);
                        if (bucket.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                            tx += bucket.getTxBytes();
                            rx += bucket.getRxBytes();
                        }
                    }
                }
                if (wifiStats != null) {
                    NetworkStats.Bucket bucket2 = new NetworkStats.Bucket();
                    while (wifiStats.hasNextBucket()) {
                        wifiStats.getNextBucket(bucket2);
                        if (bucket2.getUid() != NetworkStats.Bucket.UID_REMOVED) {
                            tx += bucket2.getTxBytes();
                            rx += bucket2.getRxBytes();
                        }
                    }
                }
                if (mobileStats != null) {
                    mobileStats.close();
                }
                if (wifiStats != null) {
                    wifiStats.close();
                }
                usageTotals.setReceived(rx);
                usageTotals.setSent(tx);
                return usageTotals;

            } catch (Exception ex) {
                // An unexpected failure, such as a null context after its weak reference was
                // cleared, returns the totals object as it stands, without the zeroing done for
                // RemoteException.
                return usageTotals;
            }
        }

        /**
         * Runs on the main thread. The views are updated only if none of the four weak references
         * has been cleared; the total is received plus sent, e.g. 150 + 25 = 175 bytes before
         * DataFormatter formats it.
         */
        public void onPostExecute(UsageTotals usageTotals) {
            try {
                if (this.progressRef.get() != null && this.receivedRef.get() != null && this.sentRef.get() != null && this.totalRef.get() != null) {
                    this.progressRef.get().setVisibility(View.GONE);
                    this.receivedRef.get().setText(DataFormatter.format(usageTotals.getReceived()));
                    this.sentRef.get().setText(DataFormatter.format(usageTotals.getSent()));
                    this.totalRef.get().setText(DataFormatter.format(usageTotals.getReceived() + usageTotals.getSent()));
                }
            } catch (Exception e) {
            }
            super.onPostExecute(usageTotals);
        }
    }
}
