/*
 * Checks the main activity after sign-in: its five tabs and the page each one maps to, how
 * selecting a tab restyles titles and icons, the order in which back handles the call popup and
 * exit, and the links on the settings tab. Tab views are read through their custom views. Icons
 * are identified by the drawable resource that Robolectric records as their source.
 */
package apptest;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.calllog.CallLogFragment;
import app.calllog.ContactFragment;
import app.calllog.DialpadFragment;
import app.calllog.OrganizationFragment;
import app.calllog.SettingFragment;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.ChangePasswordActivity;
import kr.or.zalsalin.cubecalllite.activity.ForwardSettingActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.VersionInfoActivity;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 17: the main screen's tabs and back key, and the settings tab. */
public class MainScreenTest extends AppTestBase {

    /**
     * Each tab uses a custom view whose TextView with id tab carries both the title and the icon.
     */
    private static TextView tab(TabLayout tabs, int position) {
        return (TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tab);
    }

    /**
     * The icon sits in the top compound-drawable slot, index 1 of left, top, right and bottom. The
     * shadow reports the resource id it was created from, which tells the selected and plain icons
     * apart.
     */
    private static int topIcon(TextView tab) {
        Drawable icon = tab.getCompoundDrawables()[1];
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void fiveTabsShowTheirPagesAndSelectingOneSwapsIconColourAndTitle() {
        MainTabActivity main = signIn("kim", "1234");
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        // The titles are, in order, dial, call log, organization chart, contacts and settings. The
        // first tab is selected at start, so the action bar shows its title and its icon is the _p
        // variant.
        String[] names = {"다이얼", "통화기록", "조직도", "주소록", "설정"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], tab(tabs, i).getText().toString());
        }
        assertEquals("다이얼", main.getSupportActionBar().getTitle().toString());
        assertEquals(R.drawable.nav_icon_dial_p, topIcon(tab(tabs, 0)));

        Class<?>[] pages = {DialpadFragment.class, CallLogFragment.class, OrganizationFragment.class,
                ContactFragment.class, SettingFragment.class};
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int i = 0; i < 5; i++) {
            // instantiateItem on the adapter returns the fragment for each position, and each one
            // is checked by class.
            assertTrue(pages[i].isInstance(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter())
                    .instantiateItem(pager, i)));
        }

        // Selecting tab 2 moves the pager and retitles the action bar. It gives that tab the _p
        // icon and colour #00aeec, and returns tab 0 to its plain icon and #555555.
        tabs.getTabAt(2).select();
        waitFor("tab 2", () -> pager.getCurrentItem() == 2);
        assertEquals("조직도", main.getSupportActionBar().getTitle().toString());
        assertEquals(R.drawable.nav_icon_organization_p, topIcon(tab(tabs, 2)));
        assertEquals(Color.parseColor("#00aeec"), tab(tabs, 2).getCurrentTextColor());
        assertEquals(R.drawable.nav_icon_dial, topIcon(tab(tabs, 0)));
        assertEquals(Color.parseColor("#555555"), tab(tabs, 0).getCurrentTextColor());
    }

    @Test
    public void backClosesTheCallPopupFirstThenExitsOnASecondPressWithinTwoSeconds() {
        MainTabActivity main = signIn("kim", "1234");
        OrganizationModel user = new OrganizationModel();
        user.setUSER_NAME("이서연");
        user.setLINE_NUMBER("07000001002");
        main.showCallPopup(user);
        assertTrue(main.findViewById(R.id.call_popup_layout).isShown());

        // The first back only closes the popup; the activity keeps running.
        main.onBackPressed();
        assertFalse(main.findViewById(R.id.call_popup_layout).isShown());
        assertFalse(main.isFinishing());

        // The next back only shows the exit toast, and a further back right after it finishes the
        // activity.
        main.onBackPressed();
        waitForToast(R.string.app_exit);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSettingsTabOpensPasswordForwardingAndVersionScreens() {
        MainTabActivity main = signIn("kim", "1234");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        assertEquals("설정", main.getSupportActionBar().getTitle().toString());

        // Each settings row starts its own screen; the three rows are clicked in turn on the same
        // activity.
        main.findViewById(R.id.setting_change_password).performClick();
        waitForStarted(main, ChangePasswordActivity.class);
        main.findViewById(R.id.setting_call_transfer).performClick();
        waitForStarted(main, ForwardSettingActivity.class);
        main.findViewById(R.id.setting_info).performClick();
        waitForStarted(main, VersionInfoActivity.class);
    }
}
