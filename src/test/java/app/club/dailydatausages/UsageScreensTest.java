/*
 * Tests the hotspot, background/foreground and app usage screens against a mocked
 * NetworkStatsManager whose querySummary answers are set per network type and subscriber ID. Each
 * test first writes SIM data with saveSims, sets the summaries and builds the screen. It then
 * idles the main looper after every selection before reading the text views or list rows. JUnit
 * makes a new instance for each test, so the manager field gives every test a fresh mock,
 * installed before any activity starts.
 */
package app.club.dailydatausages;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.Application;
import android.app.usage.NetworkStats.Bucket;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.club.dailydatausages.Activity.AppUsageActivity;
import app.club.dailydatausages.Activity.BackgroundForegroundActivity;
import app.club.dailydatausages.Activity.HotSpotUsageActivity;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.my.dailydatausagemonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NetworkStatsManager manager = TestSupport.grantedWithUsage();

    private void saveSims(boolean dual) {
        // commit writes synchronously, so the values are there before the screen reads them. No
        // SimTwoName is saved.
        app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit().putBoolean("IsDualSim", dual)
                .putString("ImsiSimOne", "imsi-1").putString("ImsiSimTwo", "imsi-2").putString("SimOneName", "Carrier A").commit();
    }

    /**
     * A null subscriber ID, as for Wi-Fi, is matched with isNull(). thenAnswer builds a new
     * NetworkStats per query, so repeated queries each iterate from the first bucket instead of
     * finding an exhausted one.
     */
    private void summary(int type, String subscriberId, Bucket... buckets) throws Exception {
        when(manager.querySummary(eq(type), subscriberId == null ? isNull() : eq(subscriberId), anyLong(), anyLong()))
                .thenAnswer(i -> TestSupport.stats(buckets));
    }

    private static List<String> totals(Activity screen) {
        List<String> totals = new ArrayList<>();
        for (int id : new int[]{R.id.txtReceived, R.id.txtSent, R.id.txtTotal}) {
            totals.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return totals;
    }

    @Test
    public void hotspotShowsReceivedSentAndTotalForEachPeriod() throws Exception {
        saveSims(false);
        // The UID_REMOVED bucket (5000/5000) is absent from the expected totals. Received is 300 +
        // 724 = 1024, "1 KB"; sent is 100 + 100, "200 B"; the total of 1224 bytes, about 1.195 KB,
        // shows as "1.2 KB".
        summary(ConnectivityManager.TYPE_MOBILE, "imsi-1", TestSupport.bucket(300, 100), TestSupport.bucket(Bucket.UID_REMOVED, Bucket.STATE_ALL, 5000, 5000));
        summary(ConnectivityManager.TYPE_WIFI, null, TestSupport.bucket(724, 100));
        HotSpotUsageActivity hotspot = Robolectric.buildActivity(HotSpotUsageActivity.class).setup().get();
        Spinner periods = hotspot.findViewById(R.id.spinner);
        // The mocks ignore the time range, so every period must show the same totals.
        for (int period = 0; period < periods.getCount(); period++) {
            periods.setSelection(period);
            TestSupport.idle();
            assertEquals(Arrays.asList("1 KB", "200 B", "1.2 KB"),
                    totals(hotspot));
        }

        // Last twelve hours: the queries start twelve hours before now.
        periods.setSelection(1);
        TestSupport.idle();
        ArgumentCaptor<Long> start = ArgumentCaptor.forClass(Long.class);
        verify(manager, atLeastOnce()).querySummary(eq(ConnectivityManager.TYPE_WIFI), isNull(), start.capture(), anyLong());
        // Twelve hours is 43,200,000 ms. The start may differ from that by up to a minute, and the
        // last captured call is the one checked.
        assertEquals(12 * 3600_000L, System.currentTimeMillis() - start.getValue(), 60_000);
    }

    @Test
    public void hotspotOnADualSimPhoneSumsBothSims() throws Exception {
        saveSims(true);
        summary(ConnectivityManager.TYPE_MOBILE, "imsi-1", TestSupport.bucket(40, 10));
        summary(ConnectivityManager.TYPE_MOBILE, "imsi-2", TestSupport.bucket(60, 10));
        // The 9000-byte Wi-Fi bucket is not in the expected totals, which add only the two SIMs:
        // 40 + 60 = 100 received, 10 + 10 = 20 sent, 120 in all.
        summary(ConnectivityManager.TYPE_WIFI, null, TestSupport.bucket(9000, 9000));
        HotSpotUsageActivity hotspot = Robolectric.buildActivity(HotSpotUsageActivity.class).setup().get();
        TestSupport.idle();
        assertEquals(Arrays.asList("100 B", "20 B", "120 B"),
                totals(hotspot));
    }

    private static List<List<String>> rows(BackgroundForegroundActivity screen) {
        RecyclerView list = screen.findViewById(R.id.data_usage_recyclerView);
        List<List<String>> rows = new ArrayList<>();
        // Only the child views the RecyclerView has laid out are read, which covers the short
        // lists here.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppStart.texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static void choosePeriod(MaterialSpinner periods, String label) {
        // MaterialSpinner keeps its dropdown in a private listView field, and clicking the
        // matching row there makes the choice. A label that matches no row selects nothing.
        ListView choices = ReflectionHelpers.getField(periods, "listView");
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (label.equals(choices.getAdapter().getItem(i).toString())) {
                choices.performItemClick(null, i, i);
            }
        }
        TestSupport.idle();
    }

    @Test
    public void backgroundForegroundListsEachAppsUsageForTheChosenPeriodAndNetwork() throws Exception {
        saveSims(false);
        // Foreground and background buckets are kept apart for each uid. Uid 10001 has 1000 + 24 =
        // 1024 foreground bytes, "1 KB", and 2048 background bytes, "2 KB". Uid 10002 shows 100 B
        // and 50 B.
        summary(ConnectivityManager.TYPE_MOBILE, "imsi-1",
                TestSupport.bucket(10001, Bucket.STATE_FOREGROUND, 1000, 24),
                TestSupport.bucket(10002, Bucket.STATE_FOREGROUND, 100, 0),
                TestSupport.bucket(10001, Bucket.STATE_DEFAULT, 2048, 0),
                TestSupport.bucket(10002, Bucket.STATE_DEFAULT, 50, 0));
        // With no buckets, the Wi-Fi summary is empty.
        summary(ConnectivityManager.TYPE_WIFI, null);
        BackgroundForegroundActivity screen = Robolectric.buildActivity(BackgroundForegroundActivity.class).setup().get();
        TestSupport.idle();
        assertEquals(Arrays.asList(Arrays.asList("10001", "Foreground: 1 KB", "Background: 2 KB"),
                Arrays.asList("10002", "Foreground: 100 B", "Background: 50 B")), rows(screen));

        MaterialSpinner periods = screen.findViewById(R.id.android_material_design_spinner);
        choosePeriod(periods, "Week");
        assertEquals(2, rows(screen).size());
        choosePeriod(periods, "Custom");
        assertEquals("Custom periods are not available for app usage", ShadowToast.getTextOfLatestToast());
        assertEquals(4, periods.getSelectedIndex());

        // Wi-Fi has no usage: the empty view shows instead of the list.
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NoDataUsageRelativeLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.data_usage_recyclerView).getVisibility());
    }

    @Test
    public void appUsageListsTheAppsOnTheSecondSim() throws Exception {
        // rows() takes a BackgroundForegroundActivity, so AppUsageActivity must extend it for the
        // call below to compile, and it uses the same list id. Only SIM two's summary is set, and
        // position 1 of the network spinner selects that SIM.
        saveSims(true);
        summary(ConnectivityManager.TYPE_MOBILE, "imsi-2", TestSupport.bucket(10003, Bucket.STATE_FOREGROUND, 512, 0));
        AppUsageActivity screen = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idle();
        // Zero background bytes show as a bare "0", with no unit.
        assertEquals(Arrays.asList(Arrays.asList("10003", "Foreground: 512 B", "Background: 0")), rows(screen));
    }
}
