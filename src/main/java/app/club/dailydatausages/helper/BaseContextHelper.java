/*
 * Returns the given context unchanged.
 */
package app.club.dailydatausages.helper;

import android.content.Context;

/**
 * The context a screen attaches. The app sets no language or scale of its own, so it is the one
 * given.
 */
public class BaseContextHelper {

    public static Context wrap(Context context) {
        return context;
    }
}
