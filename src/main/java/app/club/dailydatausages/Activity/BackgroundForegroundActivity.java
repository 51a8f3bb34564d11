/*
 * Displays a usage list for a chosen period and network, and reloads it whenever the period
 * spinner, the SIM spinner or a swipe refresh changes. onCreate binds the views first, then
 * attaches the refresh listener, then fills both spinners, because those later steps use the bound
 * fields. Every path ends in loadUsage, which starts a new BackgroundForegroundTask and hands it
 * the progress bar, list and empty-state layout. The SIM entries and the dual-SIM flag come from
 * the "MultipleSim" preferences. On API 23 and above, onResume opens a permission screen and
 * finishes this one when phone-state or usage access is missing.
 */
package app.club.dailydatausages.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.helper.BackgroundForegroundTask;
import app.club.dailydatausages.d_fol.PermissionChecks;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.my.dailydatausagemonitor.R;

/**
 * Shows usage through BackgroundForegroundTask for the period spinner index and the SIM spinner
 * position, which is passed as the network index, remapped so WiFi is always 2.
 */
public class BackgroundForegroundActivity extends ImmersiveAppCompatActivity {

    // Views
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the eight period labels set in setupSpinners. Index 7 is the custom entry, which the
     * listener refuses and resets.
     */
    public MaterialSpinner periodSpinner;
    /**
     * Holds two entries on single-SIM devices and three on dual-SIM ones, so the same position can
     * mean a different network depending on isDualSim.
     */
    public Spinner simSpinner;

    // Data
    public Boolean isDualSim;
    private String imsiSimOne;
    private String imsiSimTwo;
    private SharedPreferences multiSimPrefs;
    /**
     * The last accepted period index, which the period listener restores when the custom entry is
     * picked. Only that listener writes it, so it never holds 7.
     */
    public int selectedPeriod = 0;
    /**
     * Points to the task started by the most recent loadUsage call.
     */
    private BackgroundForegroundTask loadTask;

    // UI Components
    private ProgressBar progressBar;
    private RecyclerView usageRecyclerView;
    private RelativeLayout noDataLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_foreground);
        loadBannerAd(findViewById(R.id.adView));
        // Runs before setupRefresh and setupSpinners because both dereference the bound fields. A
        // null view there is caught by their try blocks and leaves that listener unattached.
        bindViews();
        setupRefresh();
        setupSpinners();
    }

    @Override
    public void onResume() {
        // The check runs before super.onResume, on every resume. Devices at API 22 or lower skip
        // it entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermissions();
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bind XML views to Java fields
     */
    private void bindViews() {
        // A failed lookup is swallowed, leaving that field and every later field in this block
        // null.
        try {
            swipeRefreshLayout = findViewById(R.id.appUsageSwipeRefreshLayout);
            progressBar = findViewById(R.id.dataUsageMProgressBar);
            usageRecyclerView = findViewById(R.id.data_usage_recyclerView);
            periodSpinner = findViewById(R.id.android_material_design_spinner);
            simSpinner = findViewById(R.id.spinner);
            noDataLayout = findViewById(R.id.NoDataUsageRelativeLayout);

        } catch (Exception e) {

        }
    }

    /**
     * Setup spinners (SIM and Period)
     */
    private void setupSpinners() {
        try {
            // The preferences are read once, at creation, so later changes to the SIM setup appear
            // only after the activity is recreated.
            multiSimPrefs = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);

            isDualSim = multiSimPrefs.getBoolean("IsDualSim", false);
            String simOneName = multiSimPrefs.getString("SimOneName", "SIM 1");
            String simTwoName = multiSimPrefs.getString("SimTwoName", "SIM 2");
            imsiSimOne = multiSimPrefs.getString("ImsiSimOne", "");
            imsiSimTwo = multiSimPrefs.getString("ImsiSimTwo", "");

            // Setup SIM spinner based on dual SIM support
            String[] simOptions;
            // Each option's position becomes the network index passed on by the listeners, and
            // WiFi is always the last entry.
            if (isDualSim) {
                simOptions = new String[]{simOneName, simTwoName, getString(R.string.wifi)};
            } else {
                simOptions = new String[]{simOneName, getString(R.string.wifi)};
            }

            ArrayAdapter<String> simAdapter = new ArrayAdapter<String>(
                    this,
                    R.layout.custom_spinner_item,
                    simOptions);
            simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            simSpinner.setAdapter(simAdapter);
            simSpinner.setSelection(0);

            // Setup Period spinner
            String[] periodOptions = {
                    getResources().getString(R.string.last_hour),
                    getResources().getString(R.string.last_tweleve_hours),
                    getResources().getString(R.string.today),
                    getResources().getString(R.string.yesterday),
                    getResources().getString(R.string.week),
                    getResources().getString(R.string.month),
                    getResources().getString(R.string.all_time),
                    getResources().getString(R.string.custom)
            };
            periodSpinner.setItems(periodOptions);

            // Period spinner listener
            periodSpinner.setOnItemSelectedListener((view, position, id, item) -> {
                // Position 7 is the custom entry. Instead of loading, it shows a toast and
                // restores the last accepted period.
                if (position != 7) {
                    selectedPeriod = position;

                    if (isDualSim) {
                        // In the dual-SIM layout, positions 0, 1 and 2 already match the network
                        // indices, so the position is passed unchanged.
                        loadUsage(position, simSpinner.getSelectedItemPosition());
                    } else {
                        // Single-SIM WiFi sits at position 1 but is passed as network index 2, so
                        // WiFi has the same index in both layouts.
                        if (simSpinner.getSelectedItemPosition() == 1) {
                            // WiFi selected
                            loadUsage(position, 2);
                        } else {
                            loadUsage(position, simSpinner.getSelectedItemPosition());
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.custom_app_usage, Toast.LENGTH_LONG).show();
                    periodSpinner.setSelectedIndex(selectedPeriod);
                }
            });

            // SIM spinner listener
            simSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (isDualSim) {
                        // Dual SIM: position 0=SIM1, 1=SIM2, 2=WiFi
                        loadUsage(periodSpinner.getSelectedIndex(), position);
                    } else {
                        // Single SIM: position 0=SIM, 1=WiFi
                        if (position == 1) {
                            // WiFi selected
                            loadUsage(periodSpinner.getSelectedIndex(), 2);
                        } else {
                            // Position 0 stays 0. For example, the first SIM with Today selected
                            // loads as loadUsage(2, 0).
                            loadUsage(periodSpinner.getSelectedIndex(), position);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Set default to "Today"
            periodSpinner.setSelectedIndex(2);

        } catch (Exception e) {

        }
    }

    /**
     * Setup swipe refresh
     */
    private void setupRefresh() {
        try {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // On API 22 or lower, the refresh passes the fixed arguments 3 and 7, whatever
                    // either spinner shows.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // Old Android version - older compatibility mode
                        loadUsage(3, 7);
                    } else {
                        // Uses the same mapping as the spinner listeners, so single-SIM position 1
                        // is sent as 2.
                        if (isDualSim) {
                            loadUsage(periodSpinner.getSelectedIndex(), simSpinner.getSelectedItemPosition());
                        } else {
                            if (simSpinner.getSelectedItemPosition() == 1) {
                                loadUsage(periodSpinner.getSelectedIndex(), 2);
                            } else {
                                loadUsage(periodSpinner.getSelectedIndex(), simSpinner.getSelectedItemPosition());
                            }
                        }
                    }
                    // The indicator is hidden right after the task starts, not when it finishes.
                    // Loading progress is shown through the ProgressBar handed to the task.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Check permissions
     */
    private void checkPermissions() {
        // Skip permission check for old Android versions (API <= 22)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Repeats the API guard from onResume, so the method also returns early on older
            // devices if it is called from anywhere else.
            return;
        }

        // Check Phone State permission
        Boolean phoneStatePermission = PermissionChecks.hasPhoneStatePermission(getApplicationContext());
        // Phone-state access is checked first, and usage access only once that is granted, so each
        // call starts at most one permission screen.
        if (!phoneStatePermission) {
            startActivity(new Intent(this, PhoneStateActivity.class));
            finish();
        } else {
            // Check Usage Access permission
            Boolean usageStatePermission = PermissionChecks.hasUsageAccess(getApplication());
            if (!usageStatePermission) {
                startActivity(new Intent(this, UsageAccessActivity.class));
                finish();
            }
        }
    }

    /**
     * Load usage data
     */
    public void loadUsage(int period, int networkIndex) {
        try {
            // Each call creates a fresh task, because an AsyncTask can be executed only once. The
            // period and network index are passed straight through, and exceptions during
            // construction or start are discarded.
            loadTask = new BackgroundForegroundTask(
                    getApplicationContext(),
                    progressBar,
                    usageRecyclerView,
                    period,
                    networkIndex,
                    noDataLayout);
            loadTask.execute();
        } catch (Exception e) {

        }
    }
}
