/*
 * Checks which activity AppStart.launch brings to the front. It is PhoneStateActivity while
 * READ_PHONE_STATE is not granted. Once TestSupport has granted it and installed the usage mock,
 * it is HomeActivity, with a "[Wi-Fi]" text among the home screen's views.
 */
package app.club.dailydatausages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.club.dailydatausages.Activity.HomeActivity;
import app.club.dailydatausages.Activity.PhoneStateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherHandsOverToThePermissionScreenThenOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PhoneStateActivity.class, AppStart.launch(app).getClass());

        TestSupport.grantedWithUsage();
        Activity home = AppStart.launch(app);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AppStart.texts(home.getWindow().getDecorView()).contains("[Wi-Fi]"));
    }
}
