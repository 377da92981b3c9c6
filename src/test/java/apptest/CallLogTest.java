/*
 * Checks the call-log tab end to end. Device calls are put in DeviceProvider, the user signs in
 * against CallServer, and the tab's RecyclerView is read row by row once waitFor sees the expected
 * count. The tests cover the merged newest-first list and its filter tabs, opening a caller's
 * profile after the tab is removed, and device calls still showing after a failed server fetch.
 */
package apptest;

import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.calllog.CallLogFragment;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.ProfileViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: the call log, the server's records merged with the device's internal calls. */
@Config(qualifiers = "w360dp-h1200dp")
public class CallLogTest extends AppTestBase {

    /**
     * Only laid-out rows are children of a RecyclerView, so counts such as six depend on the tall
     * screen set in the class's qualifiers.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    @Test
    public void serverRecordsAndDeviceInternalCallsAreMergedNewestFirst() {
        // Times are taken relative to now, so the device calls keep their place among the server's
        // records whenever the test runs.
        long now = System.currentTimeMillis();
        DeviceProvider.calls.add(new Object[]{"1002", CallLog.Calls.INCOMING_TYPE, now - 10 * 60 * 1000, 30});
        // This call has no row among the six expected below.
        DeviceProvider.calls.add(new Object[]{"01099998888", CallLog.Calls.INCOMING_TYPE, now - 5 * 60 * 1000, 10});
        DeviceProvider.calls.add(new Object[]{"02001", CallLog.Calls.MISSED_TYPE, now - 3 * DateUtils.DAY_IN_MILLIS, 0});
        MainTabActivity main = signIn("kim", "1234");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        View page = fragment(main, CallLogFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // Six rows are four server records plus the two device calls that are kept.
        waitFor("six calls", () -> list.getChildCount() == 6);

        // newest first: device 1002 (10 min), park -> me (1 h), me -> #1002 (3 h), me -> lee (2 days),
        // device #2001 missed (3 days), choi -> me (400 days); the external number is left out.
        // A device call takes its name from the server's records; each row shows the other party.
        assertEquals(List.of("이서연", "박지훈", "이서연", "이서연", "", "최유진"), namesOrEmpty(list));
        // Device numbers 1002 and 02001 are expected as #1002 and #2001: a # prefix is added and
        // the leading 0 of 02001 is gone.
        assertEquals(List.of("#1002", "07000001003", "#1002", "07000001002", "#2001", "07000002001"),
                column(list, R.id.call_number));
        String oldest = column(list, R.id.call_date).get(5);
        // The 400-day-old record shows its full date with the weekday in parentheses, a line
        // break, then a Korean am or pm marker and a two-digit time.
        assertTrue(oldest, oldest.matches("\\d{4}\\.\\d\\d\\.\\d\\d\\(.+\\)\\n(오전|오후) \\d\\d:\\d\\d"));

        // outgoing only: the server's outgoing records, no device calls
        page.findViewById(R.id.menu3_tab).performClick();
        // The outgoing filter leaves only the server's two outgoing records; the device calls were
        // incoming or missed.
        waitFor("outgoing calls", () -> list.getChildCount() == 2);
        assertEquals(List.of("#1002", "07000001002"), column(list, R.id.call_number));
        // The underline moves to the selected filter tab.
        assertEquals(View.VISIBLE, page.findViewById(R.id.menu3_line).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.menu1_line).getVisibility());

        // The second outgoing row's call button opens CallWaitActivity with that row's number as
        // extra_phone_number.
        list.getChildAt(1).findViewById(R.id.calling_button).performClick();
        assertEquals("07000001002", waitForStarted(main, CallWaitActivity.class).getStringExtra("extra_phone_number"));
    }

    private static List<String> namesOrEmpty(RecyclerView list) {
        List<String> names = new ArrayList<>();
        String unknown = list.getContext().getString(R.string.unknown_number);
        for (String name : column(list, R.id.user_name)) {
            names.add(name.equals(unknown) ? "" : name);
        }
        return names;
    }

    @Test
    public void thePhotoOpensTheCallersProfileFetchedFromTheServer() {
        MainTabActivity main = signIn("kim", "1234");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = fragment(main, CallLogFragment.class).getView().findViewById(R.id.recyclerview);
        // Without device calls, only the server's four records are listed.
        waitFor("calls", () -> list.getChildCount() == 4);

        // the tab goes away while the profile is fetched; the main screen still opens it
        CallLogFragment fragment = fragment(main, CallLogFragment.class);
        list.getChildAt(0).findViewById(R.id.user_profile).performClick();
        // The fragment is removed right after the click, before the profile fetch returns, so the
        // test checks that the profile still opens without the fragment attached.
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitForStarted(main, ProfileViewActivity.class);
        // The fetched profile is read back from the application object.
        assertEquals("박지훈", app.getOrganizationModel().getUSER_NAME());
        assertEquals("010-5555-6666", app.getOrganizationModel().getHP_NUMBER());
    }

    @Test
    public void deviceCallsShowAfterAFailedFetchAndWithNoServerRecords() {
        DeviceProvider.calls.add(new Object[]{"1001", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0});
        MainTabActivity main = signIn("jung", "1234");
        // The working token is kept so it can be restored; the replacement makes the call-log
        // fetch fail and show the error toast.
        String token = main.getLoginModel().getACCESS_TOKEN();
        main.getLoginModel().setACCESS_TOKEN("expired");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        waitForToast(R.string.error_request_call_log_process);

        main.getLoginModel().setACCESS_TOKEN(token);
        View page = fragment(main, CallLogFragment.class).getView();
        // With the token restored, the missed filter fetches again; this account has no server
        // records, so the single row expected is the device's missed call.
        page.findViewById(R.id.menu2_tab).performClick();
        RecyclerView list = page.findViewById(R.id.recyclerview);
        waitFor("the device's missed call", () -> list.getChildCount() == 1);
        assertEquals("#1001", text(list.getChildAt(0), R.id.call_number));
    }
}
