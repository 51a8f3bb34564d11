package app.club.dailydatausages.Activity;

/**
 * The apps' data usage for a chosen period and SIM or Wi-Fi: the background/foreground screen, which
 * lists each app's usage.
 */
public class AppUsageActivity extends BackgroundForegroundActivity {
}
