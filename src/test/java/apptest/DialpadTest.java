/*
 * Drives the dial pad fragment with simulated key clicks and checks three things: what it shows,
 * which contacts it finds and the number it hands to CallWaitActivity. Other tests build
 * CallWaitActivity directly to check click-to-call against the test server. Each test signs in
 * first, usually with a contact list, then reads views by id. The press helper turns a string into
 * key clicks. Search results arrive asynchronously, so the tests wait on a condition instead of
 * asserting right after a key press.
 */
package apptest;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.calllog.DialpadFragment;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import util.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 7: the dial pad and click-to-call. */
public class DialpadTest extends AppTestBase {

    /**
     * Clicks one key view per character. '*' and '#' have their own ids; any other character is
     * looked up as the resource named dial_pad_ plus that character, so "12" clicks dial_pad_1,
     * then dial_pad_2.
     */
    private static void press(View pad, String keys) {
        for (char key : keys.toCharArray()) {
            int id = key == '*' ? R.id.dial_pad_asterisk : key == '#' ? R.id.dial_pad_sharp
                    : pad.getResources().getIdentifier("dial_pad_" + key, "id", pad.getContext().getPackageName());
            pad.findViewById(id).performClick();
        }
    }

    @Test
    public void keysShowTheFormattedNumberSearchContactsAndFillTheChosenOne() {
        MainTabActivity main = signInWithContacts(new String[]{"1", "홍길동", "+82 10-1234-5678"},
                new String[]{"2", "홍길순", "010-1234-9999"}, new String[]{"3", "Kim", "02-555-0000"});
        View pad = fragment(main, DialpadFragment.class).getView();
        // After one key the entry reads just 1, and the result panel stays gone.
        press(pad, "1");
        assertEquals("1", text(pad, R.id.dial_pad_input_text));
        assertEquals(View.GONE, pad.findViewById(R.id.search_result_layout).getVisibility());

        press(pad, "234");
        // The entry is compared after normalizing, because the pad may format what it shows; the
        // four digits must survive that formatting.
        assertEquals("1234", StringUtils.normalizePhoneNumber(text(pad, R.id.dial_pad_input_text)));
        RecyclerView results = pad.findViewById(R.id.recyclerview);
        // 1234 occurs in the first two contacts but not the third, so the count reads 2 while the
        // folded list lays out only one row.
        waitFor("two matches", () -> "2".equals(text(pad, R.id.search_result_count)) && results.getChildCount() == 1);

        // Unfolding lays out both rows and shows the background layout behind the list.
        pad.findViewById(R.id.search_result_fold_unfold_button).performClick();
        waitFor("unfolded list", () -> results.getChildCount() == 2);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.search_result_background_layout).getVisibility());

        // Picking the second row replaces the entry with that contact's number as stored, dashes
        // included.
        results.getChildAt(1).performClick();
        assertEquals("010-1234-9999", text(pad, R.id.dial_pad_input_text));

        // Delete drops the last digit, so 01012349999 normalizes to 0101234999 afterwards.
        pad.findViewById(R.id.dial_del).performClick();
        String shown = text(pad, R.id.dial_pad_input_text);
        assertEquals("0101234999", StringUtils.normalizePhoneNumber(shown));

        // The call button passes the displayed text, not the normalized digits, as the
        // extra_phone_number extra.
        pad.findViewById(R.id.call_button).performClick();
        Intent call = waitForStarted(main, CallWaitActivity.class);
        assertEquals(shown, call.getStringExtra("extra_phone_number"));
    }

    @Test
    public void resultsSurviveANewViewAndKeysTheFormatterCannotReadAreShownAsDialled() {
        MainTabActivity main = signInWithContacts(new String[]{"1", "홍길동", "010-1234-5678"});
        DialpadFragment dialpad = fragment(main, DialpadFragment.class);
        press(dialpad.getView(), "1234");
        waitFor("the match", () -> "1".equals(text(dialpad.getView(), R.id.search_result_count)));
        // Detaching and attaching gives the fragment a new view; the list must refill with the
        // earlier match without typing again.
        main.getSupportFragmentManager().beginTransaction().detach(dialpad).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(dialpad).commitNow();
        RecyclerView results = dialpad.getView().findViewById(R.id.recyclerview);
        waitFor("the match in the new view", () -> results.getChildCount() == 1);

        // After # the entry shows 1234# exactly as dialled, not a formatted version, and that same
        // string reaches the call screen.
        press(dialpad.getView(), "#");
        assertEquals("1234#", text(dialpad.getView(), R.id.dial_pad_input_text));
        dialpad.getView().findViewById(R.id.call_button).performClick();
        assertEquals("1234#", waitForStarted(main, CallWaitActivity.class).getStringExtra("extra_phone_number"));
    }

    @Test
    public void aNumberTypedWhileContactsAreFirstImportedIsSearchedOnTheDialPad() {
        // The latch set before sign-in is released only after 1234 is typed. The test expects the
        // match to appear anyway, so a search typed during that first import must still produce a
        // result once the contacts arrive.
        grant(android.Manifest.permission.READ_CONTACTS);
        DeviceProvider.contacts.add(new String[]{"1", "홍길동", "010-1234-5678"});
        DeviceProvider.contactsGate = new java.util.concurrent.CountDownLatch(1);
        MainTabActivity main = signIn("kim", "1234");
        View pad = fragment(main, DialpadFragment.class).getView();
        press(pad, "1234");
        DeviceProvider.contactsGate.countDown();
        waitFor("the match on the dial pad", () -> "1".equals(text(pad, R.id.search_result_count)));
    }

    @Test
    public void aFourDigitExtensionIsDialledWithTheMainNumberPrefix() {
        MainTabActivity main = signIn("kim", "1234");
        View pad = fragment(main, DialpadFragment.class).getView();
        // The four digits 1002 are expected to leave as 07000001002, the same digits with a prefix
        // in front.
        press(pad, "1002");
        pad.findViewById(R.id.call_button).performClick();
        Intent call = waitForStarted(main, CallWaitActivity.class);
        assertEquals("07000001002", call.getStringExtra("extra_phone_number"));

        // Back from a placed call with RESULT_OK clears the entry.
        fragment(main, DialpadFragment.class).onActivityResult(4097, android.app.Activity.RESULT_OK, null);
        assertEquals("", text(pad, R.id.dial_pad_input_text));
    }

    /**
     * Builds CallWaitActivity straight from an intent and runs it through setup. A null number
     * leaves the extra out entirely, which the empty-number case relies on.
     */
    private CallWaitActivity call(String number) {
        Intent intent = new Intent(app, CallWaitActivity.class);
        if (number != null) intent.putExtra("extra_phone_number", number);
        return Robolectric.buildActivity(CallWaitActivity.class, intent).setup().get();
    }

    @Test
    public void clickToCallAsksTheServerToDialAndTheCloseButtonEndsIt() {
        signIn("kim", "1234");
        // The dashed number reaches the server as bare digits, 01055556666, and the screen stays
        // open until the close button is clicked.
        CallWaitActivity wait = call("010-5555-6666");
        waitFor("call placed", () -> server.placedCalls.contains("01055556666"));
        assertFalse(wait.isFinishing());
        wait.findViewById(R.id.close_button).performClick();
        assertTrue(wait.isFinishing());
    }

    @Test
    public void theRegisteredBroadcastEndsTheCallScreen() {
        signIn("kim", "1234");
        CallWaitActivity wait = call("1003");
        // The screen finishes on this broadcast action alone, sent with no extras.
        app.sendBroadcast(new Intent("kr.atomy.cubecalllite.SEND_BROAD_CAST"));
        waitFor("finish", wait::isFinishing);
    }

    @Test
    public void clickToCallFailuresToastAndAnEmptyNumberFinishes() {
        signIn("kim", "1234");
        // With an expired access token the request is refused: a toast appears, no call is
        // recorded and the screen stays open.
        app.getLoginModel().setACCESS_TOKEN("expired");
        CallWaitActivity refused = call("1003");
        waitForToast(R.string.error_request_call_process);
        assertTrue(server.placedCalls.isEmpty());
        assertFalse(refused.isFinishing());

        // With no number extra the activity is already finishing once setup returns.
        CallWaitActivity empty = call(null);
        assertTrue(empty.isFinishing());
    }
}
