/*
 * Reads the SIM slot count and slot readiness from the system TelephonyManager.
 */
package app.club.dailydatausages.d_fol;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM slots and their readiness, read from TelephonyManager.
 */
public class DualSimChecker {
	private final TelephonyManager telephony;

	private DualSimChecker(TelephonyManager telephony) {
		this.telephony = telephony;
	}

	public static DualSimChecker getInstance(Context context) {
		return new DualSimChecker((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	}

	public boolean isDualSim() {
		// Any device with two or more slots counts as dual SIM.
		return telephony.getPhoneCount() >= 2;
	}

	public boolean isSimOneReady() {
		// Slot indices are zero-based: 0 is the first SIM, 1 the second.
		return telephony.getSimState(0) == TelephonyManager.SIM_STATE_READY;
	}

	public boolean isSimTwoReady() {
		return telephony.getSimState(1) == TelephonyManager.SIM_STATE_READY;
	}
}
