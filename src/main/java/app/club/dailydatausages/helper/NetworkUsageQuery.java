/*
 * Reads the whole device's traffic on mobile or Wi-Fi between two times, as received and sent
 * totals.
 */
package app.club.dailydatausages.helper;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import app.club.dailydatausages.e_mod.UsageTotals;

/**
 * The whole device's received and sent bytes on one network between two times (millis).
 */
public class NetworkUsageQuery {

    /**
     * subscriberId chooses the SIM. The callers in this app pass the saved first SIM id, which may
     * be null.
     */
    public static UsageTotals getMobileUsage(long start, long end, String subscriberId, NetworkStatsManager manager) throws RemoteException {
        return query(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end, manager);
    }

    public static UsageTotals getWifiUsage(long start, long end, NetworkStatsManager manager) throws RemoteException {
        // Wi-Fi takes no subscriber id, so null is passed.
        return query(ConnectivityManager.TYPE_WIFI, null, start, end, manager);
    }

    private static UsageTotals query(int networkType, String subscriberId, long start, long end, NetworkStatsManager manager) throws RemoteException {
        // querySummaryForDevice returns one bucket for all apps together, and only its received
        // and sent bytes are copied out.
        NetworkStats.Bucket bucket = manager.querySummaryForDevice(networkType, subscriberId, start, end);
        UsageTotals totals = new UsageTotals();
        totals.setReceived(bucket.getRxBytes());
        totals.setSent(bucket.getTxBytes());
        return totals;
    }
}
