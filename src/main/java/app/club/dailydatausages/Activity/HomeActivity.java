/*
 * Shows today's data usage for the network chosen in a SIM spinner and opens the other usage
 * screens from its icons. onCreate sets the layout and ads, runs the permission check, and
 * performs one-time setup tracked in the "AllPermissions" and default preferences. It then binds
 * views and attaches listeners, in that order. A spinner selection or swipe refresh goes through
 * refreshUsage to loadUsage, which starts a UsageLoadTask over today's time ranges. That task
 * reads the "MultipleSim" preferences on the UI thread, queries NetworkStatsManager in the
 * background and writes the formatted total into two TextViews, and onDestroy cancels the most
 * recent task.
 */
package app.club.dailydatausages.Activity;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.d_fol.DataFormatter;
import app.club.dailydatausages.helper.FormattedSize;
import app.club.dailydatausages.d_fol.DataUsageRanges;
import app.club.dailydatausages.d_fol.SimInfoSaver;
import app.club.dailydatausages.helper.BaseContextHelper;
import app.club.dailydatausages.helper.RefreshCheck;
import app.club.dailydatausages.helper.NetworkUsageQuery;
import app.club.dailydatausages.d_fol.PermissionChecks;
import app.club.dailydatausages.e_mod.TimeRange;
import app.club.dailydatausages.e_mod.UsageTotals;

import com.google.android.gms.ads.MobileAds;
import com.my.dailydatausagemonitor.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

// Activity that shows the home screen after permissions are granted.
// It loads today's data usage and displays it in the UI.
public class HomeActivity extends ImmersiveAppCompatActivity implements View.OnClickListener {
    // Main spinner and SwipeRefreshLayout for SIM selection
    public Spinner simSpinner;
    /**
     * Its spinner is stopped in UsageLoadTask.onPostExecute, not when the refresh starts.
     */
    private SwipeRefreshLayout swipeRefresh;

    // TextViews for usage display
    private TextView dataUsedText, dataUnitText;
    TextView txtDataUsageToday;

    /**
     * Only the task from the latest loadUsage call is kept, so onDestroy cancels that one alone.
     */
    private UsageLoadTask usageTask;

    private LinearLayout layoutOne, layoutTwo;

    // SharedPreferences variables
    private SharedPreferences multiSimPrefs;
    private SharedPreferences allPermissionPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * A copy of "FirstTimeForMService" taken in onCreate. startServiceIfNeeded writes false to the
     * preferences but does not update this field.
     */
    private boolean serviceFirstTime;

    Animation animation;

    Handler handler = new Handler();

    // Navigation icons
    private ImageView dataUsageIcon, appUsageIcon, hotspotIcon, backgroundIcon;

    private Toolbar toolbar;
    ImageView back, setting;

    // Refresh data for selected SIM
    public void refreshUsage(int simIndex) {
        // Takes a spinner position. See loadUsage for how values outside 0 to 2 are handled.
        loadUsage(simIndex);
    }

    // Load usage data with separate background task (WeakReference version - safe)
    private void loadUsage(int simIndex) {
        // Indices 0, 1 and 2 are passed through unchanged. Any other value, such as -1 from
        // getSelectedItemPosition when nothing is selected, falls back to 0. Every branch queries
        // today's ranges.
        if (simIndex == 0) {
            usageTask = new UsageLoadTask(
                    getApplicationContext(),
                    swipeRefresh,
                    dataUsedText,
                    dataUnitText,
                    DataUsageRanges.getTodayRanges(getApplicationContext()), 0 /* simIndex */
            );
            usageTask.execute();
        } else if (simIndex == 1) {
            usageTask = new UsageLoadTask(
                    getApplicationContext(),
                    swipeRefresh,
                    dataUsedText,
                    dataUnitText,
                    DataUsageRanges.getTodayRanges(getApplicationContext()), 1
            );
            usageTask.execute();
        } else if (simIndex == 2) {
            usageTask = new UsageLoadTask(
                    getApplicationContext(),
                    swipeRefresh,
                    dataUsedText,
                    dataUnitText,
                    DataUsageRanges.getTodayRanges(getApplicationContext()), 2
            );
            usageTask.execute();
        } else {
            usageTask = new UsageLoadTask(
                    getApplicationContext(),
                    swipeRefresh,
                    dataUsedText,
                    dataUnitText,
                    DataUsageRanges.getTodayRanges(getApplicationContext()), 0);
            usageTask.execute();
        }

    }


    // Stop background task to prevent memory leaks
    @Override
    public void onDestroy() {
        // cancel(true) makes isCancelled return true, which ends the loops in doInBackground
        // early. AsyncTask then skips onPostExecute, so no view is touched after destruction.
        if (usageTask != null) {
            usageTask.cancel(true);
            usageTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Rechecked on every resume, before super.onResume, so a permission revoked while the user
        // was away leads straight back to the permission screens.
        checkPermissions();
        super.onResume();
    }

    // First-run initialization
    private void initMonitoring() {
        // Reached only from the first-run block in onCreate, which the default preference
        // "IsFirstTime" limits to once.
        SimInfoSaver.initDefaultPrefs(this);
    }

    private void checkPermissions() {
        try {
            boolean phonePermission = PermissionChecks.hasPhoneStatePermission(getApplicationContext());
            // The return leaves usage access unchecked while phone-state access is missing, so
            // only one permission screen is launched.
            if (!phonePermission) {
                startActivity(new Intent(this, PhoneStateActivity.class));
                finish();
                return;
            }

            boolean usagePermission = PermissionChecks.hasUsageAccess(getApplication());
            if (!usagePermission) {
                startActivity(new Intent(this, UsageAccessActivity.class));
                finish();
            }

        } catch (Exception ignored) {
        }
    }


    private void checkAndRefresh() {
        boolean shouldRefresh = RefreshCheck.isNeeded(getApplicationContext());
        if (shouldRefresh) {
            doNothing();
        }

    }

    // Runs the first-time setup once, if the phone state check passes
    private void startServiceIfNeeded() {
        try {
            // Saves SIM info once PermissionChecks allows it. The flag is cleared only then, so a
            // blocked attempt is retried on a later launch. On a first API 23+ launch, onCreate
            // has already saved it as well.
            if (serviceFirstTime && PermissionChecks.hasPhoneStatePermission(this)) {
                SimInfoSaver.saveSimInfo(getApplicationContext());
                prefsEditor = allPermissionPrefs.edit();
                prefsEditor.putBoolean("FirstTimeForMService", false);
                prefsEditor.apply();
            }
        } catch (Exception ignored) {
        }
    }
    // Find all views from XML layout
    private void bindViews() {
        // A failed lookup stops the rest of this block and leaves later fields null.
        // setupListeners then fails at the first null view, and its own catch skips the remaining
        // setup.
        try {
            simSpinner = findViewById(R.id.spinner);
            dataUsedText = findViewById(R.id.txtDataUsed);
            dataUnitText = findViewById(R.id.txtDataUnit);
            txtDataUsageToday = findViewById(R.id.txtDataUsageToday);
            swipeRefresh = findViewById(R.id.swipeRefreshLayout);
            setting = findViewById(R.id.setting);

            hotspotIcon = findViewById(R.id.hotspotUsageLinearLayout);
            backgroundIcon = findViewById(R.id.backgroundForegroundUsageLinearLayout);
            dataUsageIcon = findViewById(R.id.dataUsageLinearLayout);
            appUsageIcon = findViewById(R.id.appUsageLinearLayout);

            animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        } catch (Exception ignored) {
        }
    }

    // Setup click listeners and SIM spinner
    private void setupListeners() {
        try {
            // Each icon routes to onClick, which picks the target screen by view id.
            dataUsageIcon.setOnClickListener(this);
            appUsageIcon.setOnClickListener(this);
            hotspotIcon.setOnClickListener(this);
            backgroundIcon.setOnClickListener(this);
            setting.setOnClickListener(this);


            // These are the same preferences that UsageLoadTask.onPreExecute reads, so the spinner
            // layout and the task's dual-SIM branch follow one "IsDualSim" flag.
            multiSimPrefs = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);

            Boolean isDualSim = multiSimPrefs.getBoolean("IsDualSim", false);
            // A missing first-SIM name shows as "SIM1", and a missing second-SIM name as an empty
            // entry.
            String simOneName = multiSimPrefs.getString("SimOneName", "SIM1");

            String[] simSpinnerItems;
            if (isDualSim) {
                // Positions are passed straight to UsageLoadTask: 0 the first SIM, 1 the second
                // SIM, 2 WiFi.
                simSpinnerItems = new String[]{simOneName, multiSimPrefs.getString("SimTwoName", ""), getString(R.string.wifi)};
            } else {
                // With a single SIM, position 1 is WiFi and is passed as 1, which the task's
                // single-SIM switch treats as WiFi.
                simSpinnerItems = new String[]{simOneName, getString(R.string.wifi)};
            }

            ArrayAdapter<String> simAdapter = new ArrayAdapter<String>(
                    this, R.layout.custom_spinner_item, simSpinnerItems);
            simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            simSpinner.setAdapter(simAdapter);
            simSpinner.setSelection(0);


            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Reloads the currently selected network. The indicator is cleared
                            // when the task posts its result.
                            refreshUsage(simSpinner.getSelectedItemPosition());
                        }
                    }
            );


            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light
            );

            simSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection starts a new load for that position without cancelling an
                    // earlier task.
                    refreshUsage(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (Exception ignored) {
        }
    }

    StringBuilder stringBuilder;
    StringBuilder stringBuilder2;

    @Override
    public void attachBaseContext(Context newBase) {
        // Every resource and string lookup in this activity goes through the context returned by
        // BaseContextHelper.wrap.
        super.attachBaseContext(BaseContextHelper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        // Ids that match none of the branches are ignored.
        int viewId = view.getId();

        if (viewId == R.id.dataUsageLinearLayout) {
            startActivity(new Intent(this, DataUsageActivity.class));
        } else if (viewId == R.id.appUsageLinearLayout) {
            startActivity(new Intent(this, AppUsageActivity.class));
        } else if (viewId == R.id.hotspotUsageLinearLayout) {
            startActivity(new Intent(this, HotSpotUsageActivity.class));
        } else if (viewId == R.id.backgroundForegroundUsageLinearLayout) {
            startActivity(new Intent(this, BackgroundForegroundActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        // Initializes the Mobile Ads SDK before the first banner request below.
        MobileAds.initialize(this);
        loadBannerAd(findViewById(R.id.adView));

        stringBuilder=new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(TrafficStats.getTotalRxBytes());
        stringBuilder.append("Bytes");
        stringBuilder.toString();

        stringBuilder2=new StringBuilder();
        stringBuilder2.append("");
        // Formats the same received-byte count through getFileSize. For example, 1536 bytes give
        // "1.5 KB".
        stringBuilder2.append(getFileSize(TrafficStats.getTotalRxBytes()));

        // finish() inside checkPermissions does not stop this method, so the one-time setup, view
        // binding and listeners below still run.
        checkPermissions();

        allPermissionPrefs = getSharedPreferences("AllPermissions", Context.MODE_PRIVATE);

        // hasPermissionAndFirstTime is cleared only on API 23 and above, after SIM info is saved.
        // Below that it stays true and this block runs on every launch, while "IsFirstTime" still
        // limits initMonitoring to once.
        boolean firstTimeCheck = allPermissionPrefs.getBoolean("hasPermissionAndFirstTime", true);
        serviceFirstTime = allPermissionPrefs.getBoolean("FirstTimeForMService", true);

        if (firstTimeCheck) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SimInfoSaver.saveSimInfo(getApplicationContext());

                prefsEditor = allPermissionPrefs.edit();
                prefsEditor.putBoolean("hasPermissionAndFirstTime", false);
                prefsEditor.apply();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs.getBoolean("IsFirstTime", true)) {
                initMonitoring();

                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                prefsEditor.putBoolean("IsFirstTime", false);
                prefsEditor.apply();
            }
        }

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // bindViews must come first because setupListeners dereferences the fields it fills.
        bindViews();
        setupListeners();

        checkAndRefresh();
        // Relies on serviceFirstTime as read earlier in this method.
        startServiceIfNeeded();
    }
    public static String getFileSize(long size) {
        // Zero or negative sizes give "0" with no unit.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole power of 1024 at or below the size. For 1536,
        // log10(1536)/log10(1024) ≈ 1.06 truncates to 1, and 1536/1024 prints as "1.5 KB". For
        // 1023 it is 0, and the result is "1,023 B", because the pattern groups thousands and
        // keeps at most one decimal.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    private void doNothing() {
        // This method is intentionally empty
    }

    // WeakReference version to prevent memory leaks
    public static class UsageLoadTask extends AsyncTask<Integer, Integer, UsageTotals> {
        /**
         * The task holds only WeakReferences, so a running task does not keep the activity's
         * context or views alive. Any reference may already be cleared when a callback runs.
         */
        private final WeakReference<SwipeRefreshLayout> swipeRef;
        private final WeakReference<TextView> usedTextRef, unitTextRef;
        private final WeakReference<Context> contextRef;

        /**
         * The time ranges to query, here today's ranges from DataUsageRanges, handled in list
         * order.
         */
        private List<TimeRange> usageRecords;
        /**
         * Set in onPreExecute on the UI thread and read in doInBackground.
         */
        private SharedPreferences prefs;
        /**
         * Holds the SIM spinner position. Single SIM: 1 queries WiFi, anything else
         * the first SIM's mobile data. Dual SIM: 1 the second SIM, 2 WiFi, anything else the first.
         */
        private int simIndex;

        UsageLoadTask(Context context, SwipeRefreshLayout refreshLayout, TextView usedText, TextView unitText, List<TimeRange> records, int simIndex) {
            this.contextRef = new WeakReference<>(context);
            this.swipeRef = new WeakReference<>(refreshLayout);
            this.usedTextRef = new WeakReference<>(usedText);
            this.unitTextRef = new WeakReference<>(unitText);
            this.usageRecords = records;


            this.simIndex = simIndex;
        }

        @Override
        public UsageTotals doInBackground(Integer... params) {
            // prefs is non-null here because AsyncTask runs onPreExecute before doInBackground. A
            // missing IMSI key yields null, which is passed on to NetworkUsageQuery as is.
            try { Boolean isDualSim = prefs.getBoolean("IsDualSim", false);

                String simIdFirst = prefs.getString("ImsiSimOne", null);
                String simIdSecond = prefs.getString("ImsiSimTwo", null);

                // WeakReference use karein
                Context context = contextRef.get();
                // Returning null here makes onPostExecute fail on the null data inside its try,
                // which leaves the texts unchanged.
                if (context == null) return null;

                NetworkStatsManager statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

                UsageTotals totalStats = null;
                // Every loop below overwrites totalStats on each pass, so the result is the last
                // range's totals, not a sum. An empty list, or cancellation before the first pass,
                // returns null.
                int recordCount = usageRecords.size();




                // Dual SIM mode: 0 the first SIM, 1 the second SIM, 2 WiFi.
                if (isDualSim) {
                    for (int i = 0; i < recordCount && !isCancelled(); i++) {
                        TimeRange currentRange = usageRecords.get(i);
                        // Index 2 queries WiFi. Otherwise 1 selects the second IMSI, and any other
                        // value selects the first.
                        totalStats = simIndex == 2
                                ? NetworkUsageQuery.getWifiUsage(currentRange.getStartTime(), currentRange.getEndTime(), statsManager)
                                : NetworkUsageQuery.getMobileUsage(currentRange.getStartTime(), currentRange.getEndTime(),
                                        simIndex == 1 ? simIdSecond : simIdFirst, statsManager);
                    }
                } else {
                    // Without dual SIM, case 0 and default make the same mobile query on the first
                    // IMSI, so only 1 changes the network.
                    switch (simIndex) {
                        case 0: // SIM 1
                            for (int i = 0; i < recordCount && !isCancelled(); i++) {
                                TimeRange currentRange = usageRecords.get(i);
                                totalStats = NetworkUsageQuery.getMobileUsage(
                                        currentRange.getStartTime(),
                                        currentRange.getEndTime(),
                                        simIdFirst,
                                        statsManager
                                );
                            }
                            break;

                        case 1: // WiFi in single SIM mode
                            for (int i = 0; i < recordCount && !isCancelled(); i++) {
                                TimeRange currentRange = usageRecords.get(i);
                                totalStats = NetworkUsageQuery.getWifiUsage(
                                        currentRange.getStartTime(),
                                        currentRange.getEndTime(),
                                        statsManager
                                );
                                Log.e("TAG", "value get: "+totalStats );
                            }
                            break;

                        default:
                            for (int i = 0; i < recordCount && !isCancelled(); i++) {
                                TimeRange currentRange = usageRecords.get(i);
                                totalStats = NetworkUsageQuery.getMobileUsage(
                                        currentRange.getStartTime(),
                                        currentRange.getEndTime(),
                                        simIdFirst,
                                        statsManager
                                );
                            }
                            break;
                    }
                }

                return totalStats;
            } catch (Exception e) {
                // Any failure during the query returns null, which onPostExecute handles the same
                // way as a cleared context.
                return null;
            }
        }

        @Override
        public void onPostExecute(UsageTotals usageData) {
            Log.e("2222", "onPostExecute: " );
            try {
                // Runs on the UI thread. The refresh indicator is stopped first, so it ends even
                // when the null-data step below throws.
                swipeRef.get().setRefreshing(false);
                // The shown total is received plus sent bytes, which DataFormatter splits into a
                // value and a unit.
                long totalUsage = usageData.getReceived()+usageData.getSent();
                FormattedSize kbUsage = DataFormatter.formatBytes(totalUsage);
                Log.e("2222", "c="+kbUsage.getValue()+" @@ d="+kbUsage.getUnit());

                // A value or unit that reads "null", compared ignoring case, is shown as "0" or
                // "KB" instead.
                if(kbUsage.getValue().equalsIgnoreCase("null")){ usedTextRef.get().setText("0");}
                else{
                    usedTextRef.get().setText(kbUsage.getValue());}

                if(kbUsage.getUnit().equalsIgnoreCase("null")){
                    unitTextRef.get().setText("KB");

                }else{
                    unitTextRef.get().setText(kbUsage.getUnit());}
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", "Exception: "+e.getMessage() );
            }
            super.onPostExecute(usageData);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground and loads the "MultipleSim" preferences
            // that the background step reads.
            prefs = contextRef.get().getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
            super.onPreExecute();
        }
    }
}
