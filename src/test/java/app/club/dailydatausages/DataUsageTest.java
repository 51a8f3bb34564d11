/*
 * Tests the data usage pager against a mocked NetworkStatsManager. The mock gives each range usage
 * derived from the minute of its start time, so every row's expected text can be computed from the
 * range's start. One test checks the row counts of the six preset tabs and the Today and Daily
 * figures. The other checks the custom tab's result for a chosen span, and that an end before the
 * start gives a toast with no query.
 */
package app.club.dailydatausages;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.club.dailydatausages.Activity.DataUsageActivity;
import app.club.dailydatausages.d_fol.DataFormatter;

import com.my.dailydatausagemonitor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {
    private NetworkStatsManager manager;
    private ViewPager pager;

    /** Each range's usage is told by its start: mobile 1 KB a minute of the start's time, Wi-Fi 2 KB. */
    private static long kb(long start) {
        // A start of 120000 ms is minute 2, so kb is 2: mobile gets 2 << 10 = 2048 bytes and Wi-Fi
        // 2 << 11 = 4096. The % 1000 keeps each value below 1000 KB.
        return (start / 60000) % 1000;
    }

    @Before
    public void open() throws Exception {
        // manager is the Mockito mock stubbed below. Only received bytes are set, and sent is 0.
        manager = TestSupport.grantedWithUsage();
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_MOBILE), any(), anyLong(), anyLong()))
                .thenAnswer(i -> TestSupport.bucket(kb(i.getArgument(2)) << 10, 0));
        when(manager.querySummaryForDevice(eq(ConnectivityManager.TYPE_WIFI), any(), anyLong(), anyLong()))
                .thenAnswer(i -> TestSupport.bucket(kb(i.getArgument(2)) << 11, 0));
        pager = Robolectric.buildActivity(DataUsageActivity.class).setup().get().findViewById(R.id.datUsageViewpager);
    }

    private View tab(int position) {
        pager.setCurrentItem(position);
        TestSupport.idle();
        // The tab is first made current and the looper drained, so its fragment has a view and its
        // query task has finished.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private List<String> row(View tab, int index) {
        return AppStart.texts(((ViewGroup) tab.findViewById(R.id.rangeRows)).getChildAt(index));
    }

    @Test
    public void eachTabListsItsRangesWithTheirUsage() {
        assertEquals(7, pager.getAdapter().getCount());
        // The expected row counts of the first six tabs. The seventh, the custom tab, has no rows
        // until its button is pressed.
        int[] rows = {1, 31, 6, 7, 4, 1};
        for (int tab = 0; tab < rows.length; tab++) {
            assertEquals(rows[tab], ((LinearLayout) tab(tab).findViewById(R.id.rangeRows)).getChildCount());
        }
        assertEquals(Arrays.asList("Today", "Mobile: " + DataFormatter.format(kb(todayStart()) << 10),
                "Wi-Fi: " + DataFormatter.format(kb(todayStart()) << 11)), row(tab(0), 0));

        // Daily: each day's row has that day's figures, and the last is Total from the oldest day.
        View daily = tab(1);
        // The previous day's row starts 24 hours before the Today row's start, so its mobile
        // figure is kb of that time << 10.
        long yesterdayStart = todayStart() - 24 * 3600_000L;
        assertEquals("Mobile: " + DataFormatter.format(kb(yesterdayStart) << 10), row(daily, 1).get(1));
        assertEquals("Total", row(daily, 30).get(0));
        // The mock figures depend only on a range's start. Equal texts therefore mean the Total
        // row starts where the oldest daily row (index 29) starts.
        assertEquals(row(daily, 29).get(1), row(daily, 30).get(1));
    }

    private static long todayStart() {
        // Gives the minute at 23:59 of the previous day, which the test expects as the Today
        // range's start. Seconds are left as they are, but kb counts whole minutes.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -1);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 59);
        return start.getTimeInMillis();
    }

    @Test
    public void customRangeShowsTheUsageBetweenTwoChosenDates() {
        View custom = tab(6);
        ((DatePicker) custom.findViewById(R.id.startDatePicker)).updateDate(2026, Calendar.MARCH, 1);
        ((DatePicker) custom.findViewById(R.id.endDatePicker)).updateDate(2026, Calendar.MARCH, 31);
        custom.findViewById(R.id.btnShowUsage).performClick();
        TestSupport.idle();
        Calendar start = Calendar.getInstance();
        // The expected start is the chosen start day at 00:00, as midnightOf builds it.
        start.clear();
        start.set(2026, Calendar.MARCH, 1);
        assertEquals(Arrays.asList("01-Mar-2026 - 31-Mar-2026", "Mobile: " + DataFormatter.format(kb(start.getTimeInMillis()) << 10),
                "Wi-Fi: " + DataFormatter.format(kb(start.getTimeInMillis()) << 11)), row(custom, 0));

        // The first press queried the mock, so its calls are cleared before checking that the
        // invalid press makes none.
        clearInvocations(manager);
        ((DatePicker) custom.findViewById(R.id.endDatePicker)).updateDate(2026, Calendar.FEBRUARY, 28);
        custom.findViewById(R.id.btnShowUsage).performClick();
        TestSupport.idle();
        assertEquals("The end date is before the start date", ShadowToast.getTextOfLatestToast());
        // The end-before-start check returns before the task starts, so the manager sees no calls.
        verifyNoInteractions(manager);
    }
}
