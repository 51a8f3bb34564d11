/*
 * Reports that a refresh is needed until the "IsDualSim" key exists in "MultipleSim".
 */
package app.club.dailydatausages.helper;

import android.content.Context;

/**
 * A refresh is needed while no SIM info has been saved yet.
 */
public class RefreshCheck {

    public static boolean isNeeded(Context context) {
        return !context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).contains("IsDualSim");
    }
}
