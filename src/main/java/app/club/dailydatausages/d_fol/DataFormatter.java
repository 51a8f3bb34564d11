/*
 * Turns byte counts into display text through HomeActivity.getFileSize, whole or split into number
 * and unit.
 */
package app.club.dailydatausages.d_fol;

import app.club.dailydatausages.Activity.HomeActivity;
import app.club.dailydatausages.helper.FormattedSize;

/**
 * Byte counts as text, by the size rule of HomeActivity.getFileSize.
 */
public class DataFormatter {

	public static String format(long bytes) {
		return HomeActivity.getFileSize(bytes);
	}

	/**
	 * Splits "1.5 KB" into value and unit. Zero has no unit, which is given as the text "null"
	 * that HomeActivity shows as KB.
	 */
	public static FormattedSize formatBytes(long bytes) {
		String[] parts = format(bytes).split(" ");
		// "1.5 KB" gives ("1.5", "KB"); text with no space gets the literal unit "null".
		return new FormattedSize(parts[0], parts.length > 1 ? parts[1] : "null");
	}
}
