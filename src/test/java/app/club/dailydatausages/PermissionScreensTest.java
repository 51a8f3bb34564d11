/*
 * Tests the two permission screens and SimInfoSaver against Robolectric shadows of
 * TelephonyManager, SubscriptionManager and AppOpsManager, checking results through the
 * "MultipleSim" preferences. The phone-state test follows the request flow in order: click, read
 * the recorded request, grant in the shadow, hand the result back, then check the saved SIM data
 * and the next screen. The usage-access test keeps its ActivityController so it can pause and
 * resume the screen after changing the app-op. The SIM test calls saveSimInfo repeatedly, changing
 * one shadow setting between calls.
 */
package app.club.dailydatausages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.club.dailydatausages.Activity.HomeActivity;
import app.club.dailydatausages.Activity.PhoneStateActivity;
import app.club.dailydatausages.Activity.UsageAccessActivity;
import app.club.dailydatausages.d_fol.SimInfoSaver;

import com.my.dailydatausagemonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences simPrefs() {
        return app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
    }

    /**
     * Builds one active subscription per name, with ids from 1 and slot index i, so the order of
     * the names is the slot order. Each call replaces the whole active list.
     */
    private void subscriptions(String... names) {
        android.telephony.SubscriptionInfo[] built = new android.telephony.SubscriptionInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            built[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setDisplayName(names[i]).buildSubscriptionInfo();
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(built);
    }

    @Test
    public void phoneStateButtonAsksForThePermissionAndSavesSimInfoOnceGranted() {
        // This subscriber ID is what ends up in ImsiSimOne.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("imsi-1");
        subscriptions("Carrier A");
        PhoneStateActivity activity = Robolectric.buildActivity(PhoneStateActivity.class).setup().get();

        activity.findViewById(R.id.btnPermission).performClick();
        // The last recorded request holds the code and permissions the click passed, which are
        // echoed back below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // The grant is made before the callback so the permission is really held when the result
        // is handled. The 0 in the grant array is PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});

        // The default is the opposite of the expected value, so the check fails if nothing was
        // stored. The same pattern recurs below.
        assertFalse(simPrefs().getBoolean("IsDualSim", true));
        assertEquals("Carrier A", simPrefs().getString("SimOneName", null));
        assertEquals("imsi-1", simPrefs().getString("ImsiSimOne", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_update_popup", false));
        assertEquals(UsageAccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usageAccessScreenOpensTheSettingsThenHomeOnceAllowed() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_IGNORED for OPSTR_GET_USAGE_STATS means usage access is not granted for this app's
        // uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<UsageAccessActivity> controller = Robolectric.buildActivity(UsageAccessActivity.class).setup();
        UsageAccessActivity activity = controller.get();

        activity.findViewById(R.id.btnUsageAccess).performClick();
        // Without access, the button opens the system usage access settings and the screen stays
        // open.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming mimics coming back from the settings. With MODE_ALLOWED now set,
        // the resumed screen opens HomeActivity and finishes itself.
        controller.pause().resume();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simInfoIsSavedAsDualOnlyWithTwoReadySims() {
        // Dual SIM needs both slots READY and two active subscriptions. Each later step breaks one
        // of these conditions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        subscriptions("Carrier A", "Carrier B");
        SimInfoSaver.saveSimInfo(app);
        assertTrue(simPrefs().getBoolean("IsDualSim", false));
        assertEquals("Carrier A", simPrefs().getString("SimOneName", null));
        assertEquals("Carrier B", simPrefs().getString("SimTwoName", null));

        // Only the second SIM ready: kept as a single SIM under the second SIM's name.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        SimInfoSaver.saveSimInfo(app);
        assertFalse(simPrefs().getBoolean("IsDualSim", true));
        assertEquals("Carrier B", simPrefs().getString("SimOneName", null));

        // Two slots but one active subscription: a single SIM.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // Both slots are ready again, but with one active subscription the phone is stored as
        // single SIM.
        subscriptions("Carrier A");
        SimInfoSaver.saveSimInfo(app);
        assertFalse(simPrefs().getBoolean("IsDualSim", true));
        assertEquals("Carrier A", simPrefs().getString("SimOneName", null));

        // One slot: a single SIM.
        shadowOf(telephony).setPhoneCount(1);
        subscriptions("Carrier C");
        SimInfoSaver.saveSimInfo(app);
        assertFalse(simPrefs().getBoolean("IsDualSim", true));
        assertEquals("Carrier C", simPrefs().getString("SimOneName", null));
    }
}
