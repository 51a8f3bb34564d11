/*
 * Shared setup for the tests. grantedWithUsage prepares the environment and must run before an
 * activity is built. bucket and stats build the records the mocked NetworkStatsManager returns,
 * and idle drains the main looper after each action. NetworkStats.Bucket has no public setters, so
 * its private fields are written by reflection.
 */
package app.club.dailydatausages;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage data for the app's jobs: Robolectric has no NetworkStatsManager, so the tests hand the
 * application a mock, and AsyncTasks run at once.
 */
public class TestSupport {

    /** Grants READ_PHONE_STATE (usage access is allowed by default) and installs a NetworkStatsManager. */
    public static NetworkStatsManager grantedWithUsage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The background part of every AsyncTask runs inline on the calling thread. Work posted
        // back to the main looper still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NetworkStatsManager manager = mock(NetworkStatsManager.class);
        // "netstats" is the service name behind Context.NETWORK_STATS_SERVICE.
        shadowOf(app).setSystemService("netstats", manager);
        return manager;
    }

    public static NetworkStats.Bucket bucket(int uid, int state, long rx, long tx) {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        ReflectionHelpers.setField(bucket, "mUid", uid);
        ReflectionHelpers.setField(bucket, "mState", state);
        ReflectionHelpers.setField(bucket, "mRxBytes", rx);
        ReflectionHelpers.setField(bucket, "mTxBytes", tx);
        return bucket;
    }

    public static NetworkStats.Bucket bucket(long rx, long tx) {
        // UID_ALL and STATE_ALL mark a device-wide total, the kind querySummaryForDevice gives.
        return bucket(NetworkStats.Bucket.UID_ALL, NetworkStats.Bucket.STATE_ALL, rx, tx);
    }

    /** A summary that yields the given buckets in turn. */
    public static NetworkStats stats(NetworkStats.Bucket... buckets) {
        NetworkStats stats = mock(NetworkStats.class);
        // The counter is shared by hasNextBucket and getNextBucket and is new on every stats()
        // call, so each returned summary starts from the first bucket.
        AtomicInteger next = new AtomicInteger();
        when(stats.hasNextBucket()).thenAnswer(i -> next.get() < buckets.length);
        doAnswer(i -> {
            NetworkStats.Bucket from = buckets[next.getAndIncrement()];
            NetworkStats.Bucket to = i.getArgument(0);
            for (String field : new String[]{"mUid", "mState", "mRxBytes", "mTxBytes"}) {
                // Copies into the caller's bucket, since the real getNextBucket fills the one
                // passed in. Calling past the end throws ArrayIndexOutOfBoundsException.
                ReflectionHelpers.setField(to, field, (Object) ReflectionHelpers.getField(from, field));
            }
            return true;
        }).when(stats).getNextBucket(any());
        return stats;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
