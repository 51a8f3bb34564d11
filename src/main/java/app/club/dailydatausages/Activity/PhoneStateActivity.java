/*
 * Asks for the phone-state permission on API 23 and later and, once it is granted, stores SIM
 * details, applies default settings on first run and moves on to UsageAccessActivity. The check
 * runs on each resume and on each button tap; checkAndRequestPermissions either reports the
 * permission as held or raises the system request, whose answer arrives in
 * onRequestPermissionsResult.
 */
package app.club.dailydatausages.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.d_fol.PermissionChecks;
import app.club.dailydatausages.d_fol.SimInfoSaver;

import com.my.dailydatausagemonitor.R;

import java.util.ArrayList;

public class PhoneStateActivity extends ImmersiveAppCompatActivity {

    private Activity activity;

    private void initSettings() {
        SimInfoSaver.initDefaultPrefs(getApplicationContext());
    }

    /**
     * Without the permission, back closes every activity in the task and ends the process;
     * super.onBackPressed is reached only when the permission is held.
     */
    public void onBackPressed() {
        if (!PermissionChecks.hasPhoneStatePermission(getApplicationContext())) {
            finishAffinity();
            System.exit(0);
        }
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_phone_state);
        this.activity = this;
        findViewById(R.id.btnPermission).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PhoneStateActivity.this.checkAndRequestPermissions())
                        PhoneStateActivity.this.startActivity(new Intent(PhoneStateActivity.this, UsageAccessActivity.class));
                }
            }
        });
    }

    /**
     * Checked again on each resume, so returning with the permission held moves straight on, while
     * a missing permission raises the request again. Below API 23 permissions are granted at
     * install and nothing happens here.
     */
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkAndRequestPermissions()) {
            startActivity(new Intent(this, UsageAccessActivity.class));
        }
    }

    /**
     * Returns true only when READ_PHONE_STATE is already granted; otherwise it requests it with
     * request code 1 and returns false, and the answer comes later through
     * onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions() {
        int phoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (missingPermissions.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1 and the first result are checked, which matches the single permission
        // requested.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences sharedPreferences = getSharedPreferences("AllPermissions", MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SimInfoSaver.saveSimInfo(getApplicationContext());
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("hasPermissionAndFirstTime", false);
                edit.apply();
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // IsFirstTime defaults to true, so default settings are written once and the flag then
            // stays false.
            if (defaultSharedPreferences.getBoolean("IsFirstTime", true)) {
                initSettings();
                SharedPreferences.Editor edit2 = defaultSharedPreferences.edit();
                edit2.putBoolean("IsFirstTime", false);
                edit2.apply();
            }
            startActivity(new Intent(this, UsageAccessActivity.class));
        }
    }
}
