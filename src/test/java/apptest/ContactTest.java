/*
 * Checks the contacts tab. Device contacts are put in DeviceProvider and imported at sign-in, then
 * the test reads the tab's list, the rows stored through DaoProvider and the static contacts cache
 * on MainTabActivity. It covers sort order, initial headers, search by initials, name or number,
 * dialing, recreating the tab's view, skipping contacts that fail to import, and the message shown
 * without the contacts permission.
 */
package apptest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.calllog.ContactFragment;
import dao.DaoProvider;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.model.ContactModel;

import static org.junit.Assert.assertEquals;

/** Job 10: the device's contacts, imported into NV_CONTACT, listed and searched. */
@Config(qualifiers = "w360dp-h1200dp")
public class ContactTest extends AppTestBase {

    /**
     * Collects the name of each row currently laid out in the list.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.user_name));
        }
        return names;
    }

    @Test
    public void contactsAreImportedListedWithInitialsAndSearchedByNameInitialsOrNumber() throws Exception {
        MainTabActivity main = signInWithContacts(new String[]{"1", "홍길동", "+82 10-1234-5678"},
                new String[]{"2", "김철수", "010-2222-3333"}, new String[]{"3", "Alice", "02-555-0000"});
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        View page = fragment(main, ContactFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerview);
        waitFor("contact list", () -> list.getChildCount() == 3);

        // The Latin name sorts before the Hangul ones, and the Hangul ones sort among themselves.
        assertEquals(List.of("Alice", "김철수", "홍길동"), names(list));
        // The third row's index shows the first initial of its name, and its index header is
        // visible.
        assertEquals("ㅎ", text(list.getChildAt(2), R.id.contact_idx));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.contact_idx_layout).getVisibility());
        // The stored row is read straight from the table: +82 10-1234-5678 is kept as 01012345678,
        // so the +82 prefix becomes a leading 0 and the separators are dropped, and all three
        // initials of the name are stored.
        ContactModel stored = DaoProvider.<ContactModel, Integer>getDao(ContactModel.class).queryForEq("NAME", "홍길동").get(0);
        assertEquals("01012345678", stored.getNUMBER());
        assertEquals("ㅎㄱㄷ", stored.getINITIAL());

        EditText search = page.findViewById(R.id.search_text);
        // Each search replaces the last one, and waitFor polls because the filtered list can
        // arrive on a later pass of the looper.
        search.setText("ㅎㄱ");
        waitFor("initials match", () -> names(list).equals(List.of("홍길동")));
        search.setText("철수");
        waitFor("name match", () -> names(list).equals(List.of("김철수")));
        // 5550 matches 02-555-0000 only once the separators are gone, so number search runs on the
        // stored digits.
        search.setText("5550");
        waitFor("number match", () -> names(list).equals(List.of("Alice")));
        search.setText("없음");
        waitFor("no match", () -> page.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        // With no match, the empty layout shows the not-found message.
        assertEquals(main.getString(R.string.search_contact_not_found), text(page, R.id.empty_description));

        search.setText("");
        waitFor("whole list", () -> list.getChildCount() == 3);
        // The second row is the contact with number 010-2222-3333, so its call button passes
        // 01022223333.
        list.getChildAt(1).findViewById(R.id.calling_button).performClick();
        assertEquals("01022223333", waitForStarted(main, CallWaitActivity.class).getStringExtra("extra_phone_number"));

        // the tab's view is made again: the list it holds shows in the new one
        ContactFragment contacts = fragment(main, ContactFragment.class);
        // Detaching and attaching destroys and recreates the fragment's view but keeps the
        // fragment, so the new RecyclerView has to be filled from what the fragment already holds.
        main.getSupportFragmentManager().beginTransaction().detach(contacts).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(contacts).commitNow();
        RecyclerView newList = contacts.getView().findViewById(R.id.recyclerview);
        waitFor("list in the new view", () -> newList.getChildCount() == 3);
    }

    @Test
    public void aContactThatFailsIsSkippedAndTheRestAreImported() throws Exception {
        // The contact with id x is expected to fail on import, leaving only the valid contact in
        // the cache.
        signInWithContacts(new String[]{"x", "오류", "010-0000-0000"}, new String[]{"1", "홍길동", "010-1234-5678"});
        assertEquals(List.of("홍길동"), cachedNames());

        // the next start refreshes the stored contacts from the device in the background
        DeviceProvider.contacts.add(1, new String[]{"y", "오류", "010-0000-0001"});
        // With the failing row inserted just above, the next import reads x, y, then the two valid
        // contacts.
        DeviceProvider.contacts.add(new String[]{"2", "김철수", "010-2222-3333"});
        // Clearing the cache and calling searchContacts with an empty query starts a fresh import;
        // both failing rows are expected to be skipped and the two valid names to come back
        // sorted.
        setStatic(MainTabActivity.class, "contacts", null);
        MainTabActivity.searchContacts("", false);
        waitFor("refreshed contacts", () -> cachedNames().equals(List.of("김철수", "홍길동")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> cachedNames() {
        List<String> names = new ArrayList<>();
        try {
            // Any exception while reading the cache, a null list included, is rethrown as an
            // AssertionError.
            for (ContactModel contact : (List<ContactModel>) getStatic(MainTabActivity.class, "contacts")) {
                names.add(contact.getNAME());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return names;
    }

    @Test
    public void withoutTheContactsPermissionTheTabSaysSo() {
        MainTabActivity main = signIn("kim", "1234");
        ContactFragment contacts = fragment(main, ContactFragment.class);
        // Delivers a denied READ_CONTACTS result straight to the fragment with request code 7000;
        // the tab should then hide its search bar and show the not-permitted message.
        contacts.onRequestPermissionsResult(7000, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        View page = contacts.getView();
        assertEquals(View.GONE, page.findViewById(R.id.search_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(main.getString(R.string.search_contact_not_permitted), text(page, R.id.empty_description));
    }
}
