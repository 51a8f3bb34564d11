/*
 * Hosts a tabbed pager of seven usage views, from today's usage to a custom range, behind a
 * permission gate. onCreate first checks phone-state and usage access. If either is missing, it
 * starts the matching permission screen and returns before any layout, ads or pager are built.
 * Otherwise it shows the banner, calls MyBigAd.show, wires the back icon to finish, fills
 * TabPagerAdapter and links the TabLayout so each tab takes its title from the adapter.
 */
package app.club.dailydatausages.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.club.dailydatausages.ImmersiveAppCompatActivity;
import app.club.dailydatausages.ads.MyBigAd;
import app.club.dailydatausages.views.CustomRangeView;
import app.club.dailydatausages.views.DailyView;
import app.club.dailydatausages.views.MonthlyView;
import app.club.dailydatausages.views.TodayView;
import app.club.dailydatausages.views.TotalView;
import app.club.dailydatausages.views.WeeklyView;
import app.club.dailydatausages.views.YearlyView;
import app.club.dailydatausages.d_fol.PermissionChecks;

import com.google.android.material.tabs.TabLayout;
import com.my.dailydatausagemonitor.R;

import java.util.ArrayList;
import java.util.List;

public class DataUsageActivity extends ImmersiveAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so a missing permission returns here before the layout,
        // ads and pager are built.
        checkPermissions();
        if (isFinishing()) return;
        setContentView(R.layout.activity_data_usage);

        loadBannerAd(findViewById(R.id.adView));
        MyBigAd.show(this);

        ViewPager viewPager = findViewById(R.id.datUsageViewpager);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // getColor with a Theme argument exists only from API 23, so older devices keep the
        // layout's default indicator color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white, null));
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i in
     * one always matches index i in the other, and getCount is correct for both.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(DataUsageActivity activity, FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {

            fragments.add(fragment);

            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be below getCount. Because the lists stay index-aligned, this
            // title belongs to the fragment returned by getItem for the same position.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setupViewPager(ViewPager viewPager) {
        // Tabs appear in insertion order, so position 0 is Today and position 6 is the custom
        // range.
        TabPagerAdapter adapter = new TabPagerAdapter(this, getSupportFragmentManager());
        adapter.addFragment(new TodayView(), getResources().getString(R.string.today));
        adapter.addFragment(new DailyView(), getResources().getString(R.string.daily));
        adapter.addFragment(new WeeklyView(), getResources().getString(R.string.weekly));
        adapter.addFragment(new MonthlyView(), getResources().getString(R.string.monthly));
        adapter.addFragment(new YearlyView(), getResources().getString(R.string.yearly));
        adapter.addFragment(new TotalView(), getResources().getString(R.string.total));
        adapter.addFragment(new CustomRangeView(), getResources().getString(R.string.custom));
        viewPager.setAdapter(adapter);
    }

    private void checkPermissions() {
        // Called only from onCreate, so permissions are not rechecked when the user returns to
        // this screen.
        Boolean phoneStatePermission = PermissionChecks.hasPhoneStatePermission(getApplicationContext());
        if (!phoneStatePermission) {
            startActivity(new Intent(this, PhoneStateActivity.class));
            finish();
        } else {
            Boolean usageStatePermission = PermissionChecks.hasUsageAccess(getApplication());
            if (!usageStatePermission) {
                startActivity(new Intent(this, UsageAccessActivity.class));
                finish();
            }

        }
    }
}
