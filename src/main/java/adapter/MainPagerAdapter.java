/*
 * Supplies the main screen's pager with five fragment pages. getCount fixes the positions at 0 to
 * 4, and getItem builds a new fragment for a position through that fragment's newInstance factory.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.calllog.CallLogFragment;
import app.calllog.ContactFragment;
import app.calllog.DialpadFragment;
import app.calllog.OrganizationFragment;
import app.calllog.SettingFragment;

/**
 * The main screen's five pages, in the order of its tabs.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT moves only the selected page to resumed; pages
        // next to it are kept no further than started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return DialpadFragment.newInstance();
            case 1:
                return CallLogFragment.newInstance();
            case 2:
                return OrganizationFragment.newInstance();
            case 3:
                return ContactFragment.newInstance();
            // Position 4, and any position the switch does not list, falls through to the settings
            // page.
            default:
                return SettingFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
