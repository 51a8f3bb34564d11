/*
 * Sends the user to the system usage access settings and waits for the grant. The check runs in
 * onResume, so it fires on the first open and again on each return from the settings. Once access
 * is granted, the screen starts HomeActivity and closes itself, so Back does not lead here again.
 */
package app.club.dailydatausages.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.d_fol.PermissionChecks;

import com.my.dailydatausagemonitor.R;

/**
 * Asks the user to allow usage access in the system settings, then opens the home screen.
 */
public class UsageAccessActivity extends ImmersiveAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_access);
        findViewById(R.id.btnUsageAccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
    }

    /**
     * Runs again when the user comes back from the settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        // If access was granted before this screen opened, the user is forwarded at once without
        // touching the button.
        if (PermissionChecks.hasUsageAccess(getApplicationContext())) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }
}
