/*
 * Drives the home screen under Robolectric with a mocked NetworkStatsManager whose device
 * summaries are fixed per network type, then reads the value and unit text views after each
 * change. Every check follows the same order: set the mock's answers, act on the activity (build,
 * pick a spinner position, refresh), then idle the main looper so the result reaches the views.
 * The first test also covers first-run preference saving, the shortcut icons and the back button.
 * The second presets dual-SIM data in SharedPreferences before launch, and the third calls
 * DataFormatter directly.
 */
package app.club.dailydatausages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.club.dailydatausages.Activity.AppUsageActivity;
import app.club.dailydatausages.Activity.BackgroundForegroundActivity;
import app.club.dailydatausages.Activity.DataUsageActivity;
import app.club.dailydatausages.Activity.HomeActivity;
import app.club.dailydatausages.Activity.HotSpotUsageActivity;
import app.club.dailydatausages.d_fol.DataFormatter;
import app.club.dailydatausages.helper.FormattedSize;

import com.my.dailydatausagemonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTodaysUsageForTheChosenNetworkAndOpensEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the activity is built: it installs the mock as the network stats service
        // and makes AsyncTasks run inline, so the usage query finishes during setup.
        NetworkStatsManager manager = TestSupport.grantedWithUsage();
        // Mobile totals 1024 received plus 512 sent, 1536 bytes, which the screen shows as "1.5"
        // and "KB". Wi-Fi is 3 << 20 = 3,145,728 bytes, exactly 3 MB.
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_MOBILE), any(), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(1024, 512));
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_WIFI), any(), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(3 << 20, 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work queued on the main looper so the views hold the queried figures before
        // they are read.
        TestSupport.idle();
        TextView used = home.findViewById(R.id.txtDataUsed);
        TextView unit = home.findViewById(R.id.txtDataUnit);
        assertEquals("1.5", used.getText().toString());
        assertEquals("KB", unit.getText().toString());

        // First run: SIM info and the default preferences are saved.
        assertTrue(app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).contains("IsDualSim"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_battery_full_alert", false));

        // Single SIM: position 1 is Wi-Fi.
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        // A whole number such as 3 MB is shown without a ".0".
        assertEquals("3", used.getText().toString());
        assertEquals("MB", unit.getText().toString());

        // Wi-Fi is given new answers before the refresh, so the "0" below proves the listener
        // queries again rather than reusing the earlier figure.
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_WIFI), any(), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(0, 0));
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestSupport.idle();
        // Zero shows "KB" here, while formatBytes(0) returns the unit "null" in the last test.
        assertEquals("0", used.getText().toString());
        assertEquals("KB", unit.getText().toString());

        // The two arrays are paired by index: clicking icons[i] must start screens[i].
        // getNextStartedActivity also removes the intent it returns, so each pass sees only its
        // own click.
        int[] icons = {R.id.dataUsageLinearLayout, R.id.appUsageLinearLayout, R.id.hotspotUsageLinearLayout, R.id.backgroundForegroundUsageLinearLayout};
        Class<?>[] screens = {DataUsageActivity.class, AppUsageActivity.class, HotSpotUsageActivity.class, BackgroundForegroundActivity.class};
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void dualSimHomeShowsEachSimsAndWifiUsage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkStatsManager manager = TestSupport.grantedWithUsage();
        // Mobile answers depend on the subscriber ID. SIM one has 3072 bytes and shows "3 KB". SIM
        // two has 7,000,000 + 340,000 = 7,340,000 bytes, about 6.99997 MB, which rounds to "7 MB".
        // Wi-Fi has 1024 bytes and shows "1 KB".
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_MOBILE), eq("imsi-1"), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(3072, 0));
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_MOBILE), eq("imsi-2"), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(7_000_000, 340_000));
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_WIFI), any(), anyLong(), anyLong()))
                .thenReturn(TestSupport.bucket(1024, 0));
        // A later launch on a dual-SIM phone: SIM info was saved on the first run.
        app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit().putBoolean("IsDualSim", true)
                .putString("ImsiSimOne", "imsi-1").putString("ImsiSimTwo", "imsi-2")
                .putString("SimOneName", "Carrier A").putString("SimTwoName", "Carrier B").apply();
        // Both first-time flags are false, as after a completed first run, so the launch matches a
        // later one and works from the SIM values written just above.
        app.getSharedPreferences("AllPermissions", Context.MODE_PRIVATE).edit()
                .putBoolean("hasPermissionAndFirstTime", false).putBoolean("FirstTimeForMService", false).apply();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle();
        Spinner spinner = home.findViewById(R.id.spinner);
        TextView used = home.findViewById(R.id.txtDataUsed);
        TextView unit = home.findViewById(R.id.txtDataUnit);
        // Three entries: SIM one, SIM two and Wi-Fi, with the second SIM's saved name at position
        // 1.
        assertEquals(3, spinner.getCount());
        assertEquals("Carrier B", spinner.getItemAtPosition(1));
        assertEquals("3", used.getText().toString());
        assertEquals("KB", unit.getText().toString());

        spinner.setSelection(1);
        TestSupport.idle();
        assertEquals("7", used.getText().toString());
        assertEquals("MB", unit.getText().toString());

        spinner.setSelection(2);
        TestSupport.idle();
        assertEquals("1", used.getText().toString());
        assertEquals("KB", unit.getText().toString());
    }

    @Test
    public void sizesAreSplitIntoValueAndUnitWithZeroHavingNoUnit() {
        // 1536 bytes is 1.5 × 1024, so kilobytes here are 1024 bytes.
        FormattedSize kb = DataFormatter.formatBytes(1536);
        assertEquals("1.5", kb.getValue());
        assertEquals("KB", kb.getUnit());
        // Below 1024 the size stays in bytes, with a grouping comma in "1,023".
        assertEquals("1,023 B", DataFormatter.format(1023));
        assertEquals("1 GB", DataFormatter.format(1L << 30));
        FormattedSize zero = DataFormatter.formatBytes(0);
        assertEquals("0", zero.getValue());
        // The unit for zero is the four-letter text "null", not a Java null.
        assertEquals("null", zero.getUnit());
    }
}
