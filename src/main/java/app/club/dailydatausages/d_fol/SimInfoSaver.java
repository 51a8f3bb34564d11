/*
 * Finds which SIMs are present and ready and records, in the private "MultipleSim" preferences, a
 * dual-SIM flag, two readiness flags, and a subscriber ID and display name per slot. saveSimInfo
 * combines DualSimChecker's flags with SubscriptionManager's active subscription list, reads IDs
 * through TelephonyManager, and with two subscriptions looks up the per-subscription
 * getSubscriberId by reflection. Each branch puts every key, calls apply, and ends. A failing
 * DualSimChecker lookup is shown in a toast; other exceptions are logged or ignored.
 * initDefaultPrefs separately seeds two settings in the default preferences.
 */
package app.club.dailydatausages.d_fol;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.my.dailydatausagemonitor.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SimInfoSaver {
	/**
	 * Static fields keep the last values set, so a branch that does not assign simTwoName stores
	 * whatever an earlier call or step left there, null if never set.
	 */
	private static String imsiSimTwo;
	private static String imsiSimOne;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	private static String simOneName, simTwoName;

	public static void saveSimInfo(Context context) {

		if (!PermissionChecks.hasPhoneStatePermission(context)) {
			return;
		}

		// This local editor writes to "MultipleSim"; it hides the static editor field, which only
		// initDefaultPrefs uses.
		SharedPreferences.Editor editor = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE)
				.edit();

		boolean mIsDualSim = true;
		boolean mIsSimOneReady = false;
		boolean mIsSimTwoReady = false;

		DualSimChecker simInfo = null;
		try {
			simInfo = DualSimChecker.getInstance(context);
		} catch (Exception e) {
			Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.getMessage();
			simInfo = null;
		}

		try {


			mIsDualSim = simInfo.isDualSim();
			mIsSimOneReady = simInfo.isSimOneReady();
			mIsSimTwoReady = simInfo.isSimTwoReady();

			// These three flags are put first, so whichever branch later calls apply saves them
			// too.
			editor.putBoolean("IsDualSim", mIsDualSim);
			editor.putBoolean("IsSimOneReady", mIsSimOneReady);
			editor.putBoolean("IsSimTwoReady", mIsSimTwoReady);


			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			List<SubscriptionInfo> sublist = subscriptionManager.getActiveSubscriptionInfoList();
			TelephonyManager telephony = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);


			// A device reported as single-SIM gets the default subscriber ID, and the first
			// subscription's display name, or the sim_1 string when the list is null or empty.
			if (!simInfo.isDualSim()) {
				try {
					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
							== PackageManager.PERMISSION_GRANTED) {
						imsiSimOne = telephony.getSubscriberId();
						imsiSimTwo = "";
						if (sublist != null && sublist.size() > 0) {
							SubscriptionInfo subscriptionInfo = sublist.get(0);
							simOneName = (String) subscriptionInfo.getDisplayName();

						} else {
							simOneName = context.getResources().getString(R.string.sim_1);

						}

						editor.putString("ImsiSimOne", imsiSimOne);
						editor.putString("ImsiSimTwo", imsiSimTwo);
						editor.putString("SimOneName", simOneName);
						editor.putString("SimTwoName", simTwoName);
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}


			// Dual-SIM hardware with at most one active subscription is saved as single-SIM,
			// replacing the IsDualSim value put above.
			if (sublist == null || sublist.size() <= 1) {
				try {
					imsiSimOne = telephony.getSubscriberId();
					imsiSimTwo = "";
					editor.putBoolean("IsDualSim", false);
					if (sublist != null && sublist.size() > 0) {
						simOneName = (String) sublist.get(0).getDisplayName();
					} else {
						simOneName = context.getResources().getString(R.string.sim_1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
				return;
			}

			// per-subscription getSubscriberId(int), looked up by reflection
			Method sID = null;
			// Whether the lookup succeeds or throws, placeholders are applied first: empty IDs,
			// n_a names and IsDualSim false. The branches below overwrite them, and a case
			// matching none of those branches keeps them.
			try {
				Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
				sID = telephonyClass.getMethod("getSubscriberId", new Class[]{int.class});
				imsiSimOne = "";
				imsiSimTwo = "";
				mIsDualSim = false;
				editor.putBoolean("IsDualSim", mIsDualSim);
				simOneName = context.getResources().getString(R.string.n_a);
				simTwoName = context.getResources().getString(R.string.n_a);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				imsiSimOne = "";
				imsiSimTwo = "";
				mIsDualSim = false;
				editor.putBoolean("IsDualSim", mIsDualSim);
				simOneName = context.getResources().getString(R.string.n_a);
				simTwoName = context.getResources().getString(R.string.n_a);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				imsiSimOne = "";
				imsiSimTwo = "";
				mIsDualSim = false;
				editor.putBoolean("IsDualSim", mIsDualSim);
				simOneName = context.getResources().getString(R.string.n_a);
				simTwoName = context.getResources().getString(R.string.n_a);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
			}


			// From here sublist has at least two entries, so indexes 0 and 1 exist. With both SIMs
			// ready, each slot gets its subscription's ID and display name and IsDualSim becomes
			// true.
			if (mIsSimOneReady && mIsSimTwoReady) {
				if (sID != null) {
					{
						try {
							imsiSimOne = (String) sID.invoke(telephony, sublist.get(0).getSubscriptionId());
							imsiSimTwo = (String) sID.invoke(telephony, sublist.get(1).getSubscriptionId());
							editor.putString("ImsiSimOne", imsiSimOne);
							editor.putString("ImsiSimTwo", imsiSimTwo);
							editor.putString("SimOneName", simOneName);
							editor.putString("SimTwoName", simTwoName);
							editor.apply();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}

				}
				// The first apply saved the IDs with the n_a names; the display names set here are
				// saved by the second apply.
				SubscriptionInfo simOneObj = sublist.get(0);
				SubscriptionInfo simTwoObj = sublist.get(1);
				simOneName = (String) simOneObj.getDisplayName();
				simTwoName = (String) simTwoObj.getDisplayName();
				mIsDualSim = true;
				editor.putBoolean("IsDualSim", mIsDualSim);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
				return;
			}


			// With neither SIM ready, only the first subscription's ID and name are stored, in
			// slot one.
			if (!mIsSimOneReady && !mIsSimTwoReady) {
				if (sID != null) {
					{
						try {
							imsiSimOne = (String) sID.invoke(telephony, sublist.get(0).getSubscriptionId());
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}

				}
				imsiSimTwo = "";
				SubscriptionInfo simOneObj = sublist.get(0);

				simOneName = (String) simOneObj.getDisplayName();
				mIsDualSim = false;
				editor.putBoolean("IsDualSim", mIsDualSim);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
				return;
			}
			// With only SIM two ready, the second subscription's ID and name go into the slot-one
			// keys, and the slot-two ID stays empty.
			if (!mIsSimOneReady && mIsSimTwoReady) {
				try {
					imsiSimOne = (String) sID.invoke(telephony, sublist.get(1).getSubscriptionId());
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				SubscriptionInfo simTwoObj = sublist.get(1);
				simOneName = (String) simTwoObj.getDisplayName();
				mIsDualSim = false;
				editor.putBoolean("IsDualSim", mIsDualSim);
				editor.putString("ImsiSimOne", imsiSimOne);
				editor.putString("ImsiSimTwo", imsiSimTwo);
				editor.putString("SimOneName", simOneName);
				editor.putString("SimTwoName", simTwoName);
				editor.apply();
				return;
			}

			// The remaining case, SIM one ready and SIM two not, saves the same placeholders as
			// the lookup step.
			imsiSimOne = "";
			imsiSimTwo = "";
			mIsDualSim = false;
			editor.putBoolean("IsDualSim", mIsDualSim);
			simOneName = context.getResources().getString(R.string.n_a);
			simTwoName = context.getResources().getString(R.string.n_a);
			editor.putString("ImsiSimOne", imsiSimOne);
			editor.putString("ImsiSimTwo", imsiSimTwo);
			editor.putString("SimOneName", simOneName);
			editor.putString("SimTwoName", simTwoName);
			editor.apply();

		} catch (Exception e) {
		}
	}

	/**
	 * Puts true for the battery-full alert and update popup keys in the default preferences; each
	 * call writes them whatever they held before.
	 */
	public static void initDefaultPrefs(Context app) {


		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
			editor = prefs.edit();

			editor.putBoolean("pref_battery_full_alert", true);
			editor.putBoolean("pref_update_popup", true);

			editor.apply();
			editor.apply();
		} catch (Exception e) {

		}

	}
}
