/*
 * Exercises the organization tab against the test server's department tree. It covers the start
 * view of the user's own department, the breadcrumb row above it, moving up and down the tree,
 * name search with highlighting and the call popup on each row. crumbs and rows turn the current
 * views into lists of names, so each step compares against an expected list. Every step waits for
 * the list because loading is asynchronous. The tall screen qualifier gives room for every row to
 * be laid out as a child of the RecyclerView.
 */
package apptest;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.calllog.OrganizationFragment;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.ProfileViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the organization chart, its breadcrumb, search and call popup. */
@Config(qualifiers = "w360dp-h1200dp")
public class OrganizationTest extends AppTestBase {

    /**
     * Reads the label of each breadcrumb entry from left to right, starting at the top department
     * and ending at the current one.
     */
    private static List<String> crumbs(View page) {
        LinearLayout navigation = page.findViewById(R.id.navigation_dept_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < navigation.getChildCount(); i++) {
            names.add(text(navigation.getChildAt(i), R.id.item_navigation));
        }
        return names;
    }

    /** Each row's department name, or its user's name. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as a user when its user layout is visible; otherwise its department
            // name is read.
            boolean user = row.findViewById(R.id.item_user_layout).getVisibility() == View.VISIBLE;
            names.add(text(row, user ? R.id.user_name : R.id.item_dept_name));
        }
        return names;
    }

    private View openOrganization(MainTabActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        return fragment(main, OrganizationFragment.class).getView();
    }

    @Test
    public void myDepartmentWithItsBreadcrumbAndNavigationBetweenDepartments() {
        MainTabActivity main = signIn("kim", "1234");
        View page = openOrganization(main);
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // The start view is the user's own team, with two user rows and three crumbs: head office,
        // division, team.
        waitFor("my department", () -> rows(list).equals(List.of("김민수", "이서연")));
        assertEquals(List.of("본사", "개발본부", "모바일팀"), crumbs(page));

        LinearLayout navigation = page.findViewById(R.id.navigation_dept_layout);
        // Tapping the middle crumb goes up one level. The list shows the team as a department row
        // followed by a user, and the last crumb is dropped.
        navigation.getChildAt(1).findViewById(R.id.item_navigation).performClick();
        waitFor("parent department", () -> rows(list).equals(List.of("모바일팀", "박지훈")));
        assertEquals(List.of("본사", "개발본부"), crumbs(page));

        // the head office is tapped, then my department, shown at once, while the head office loads
        navigation.getChildAt(0).findViewById(R.id.item_navigation).performClick();
        // The team row is tapped before the head office load finishes. The test expects the head
        // office listing to be what stays on screen.
        list.getChildAt(0).performClick();
        waitFor("head office", () -> rows(list).equals(List.of("영업본부", "개발본부")));
        // Row 1 of the head office is the division, which leads back to the team row and its user.
        list.getChildAt(1).performClick();
        waitFor("parent department again", () -> rows(list).equals(List.of("모바일팀", "박지훈")));

        list.getChildAt(0).performClick();
        waitFor("sub-department", () -> rows(list).equals(List.of("김민수", "이서연")));
        assertEquals(List.of("본사", "개발본부", "모바일팀"), crumbs(page));

        // Clicking a user row starts the profile screen and sets that user as the app's
        // organization model.
        list.getChildAt(1).performClick();
        waitForStarted(main, ProfileViewActivity.class);
        assertEquals("이서연", app.getOrganizationModel().getUSER_NAME());
    }

    @Test
    public void searchingByNameHighlightsMatchesOrSaysNothingWasFound() {
        MainTabActivity main = signIn("kim", "1234");
        View page = openOrganization(main);
        RecyclerView list = page.findViewById(R.id.recyclerview);
        EditText search = page.findViewById(R.id.search_text);
        waitFor("my department", () -> list.getChildCount() == 2);

        // The search runs when the IME search action is sent after the text is set.
        search.setText("서연");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search result", () -> rows(list).equals(List.of("이서연")));
        // While search results are shown, the breadcrumb bar is gone.
        assertEquals(View.GONE, page.findViewById(R.id.navigation_layout).getVisibility());
        Spanned name = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText();
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The query matches the name from its second character, so there is exactly one colour
        // span and it starts at index 1.
        assertEquals(1, name.getSpanStart(spans[0]));

        // A name with no match shows the empty layout with the not-found string.
        search.setText("홍길동");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("empty result", () -> page.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.search_result_not_found), text(page, R.id.empty_text));

        // The clear button drops the search and brings back the department list.
        page.findViewById(R.id.search_text_clear_button).performClick();
        waitFor("my department again", () -> rows(list).equals(List.of("김민수", "이서연")));
    }

    @Test
    public void theCallPopupDialsTheLineOrMobileNumber() {
        MainTabActivity main = signIn("kim", "1234");
        View page = openOrganization(main);
        RecyclerView list = page.findViewById(R.id.recyclerview);
        waitFor("my department", () -> list.getChildCount() == 2);

        // The call popup button on row 1 opens the popup for that user and blanks the action bar
        // title. Placing a call from the popup restores the tab title.
        list.getChildAt(1).findViewById(R.id.call_popup_button).performClick();
        assertTrue(main.findViewById(R.id.call_popup_layout).isShown());
        assertEquals("이서연", text(main, R.id.call_popup_name));
        assertEquals("", main.getSupportActionBar().getTitle().toString());
        main.findViewById(R.id.call_popup_line_number_call_button).performClick();
        assertEquals("07000001002", waitForStarted(main, CallWaitActivity.class).getStringExtra("extra_phone_number"));
        assertEquals("조직도", main.getSupportActionBar().getTitle().toString());

        list.getChildAt(1).findViewById(R.id.call_popup_button).performClick();
        // The mobile button dials the stored mobile number, dashes included.
        main.findViewById(R.id.call_popup_hp_number_call_button).performClick();
        assertEquals("010-3333-4444", waitForStarted(main, CallWaitActivity.class).getStringExtra("extra_phone_number"));
    }
}
