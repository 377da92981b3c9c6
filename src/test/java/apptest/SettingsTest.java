/*
 * Robolectric tests drive the change-password, call-forwarding and version-info screens against
 * the test server held by AppTestBase, signing in as kim first. Each test checks both the screen
 * and the state the server records. Because the screens finish their requests later, the tests
 * poll until a toast, a view state or a recorded request appears.
 */
package apptest;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.ChangePasswordActivity;
import kr.or.zalsalin.cubecalllite.activity.ForwardSettingActivity;
import kr.or.zalsalin.cubecalllite.activity.LoginActivity;
import kr.or.zalsalin.cubecalllite.activity.VersionInfoActivity;
import util.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 to 16: change password, call forwarding, version info. */
public class SettingsTest extends AppTestBase {

    /**
     * Fills all three fields of the one open screen and presses the button, so each call replaces
     * the earlier text and makes a fresh attempt.
     */
    private static void fill(ChangePasswordActivity activity, String old, String changed, String confirm) {
        ((EditText) activity.findViewById(R.id.old_login_password)).setText(old);
        ((EditText) activity.findViewById(R.id.new_login_password)).setText(changed);
        ((EditText) activity.findViewById(R.id.new_login_password_confirm)).setText(confirm);
        activity.findViewById(R.id.change_password_button).performClick();
    }

    @Test
    public void changingThePasswordChecksTheFieldsAndTheOldPasswordThenSignsOut() {
        signIn("kim", "1234");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each empty field and a mismatched confirmation get their own toast, checked in the order
        // of the form.
        fill(change, "", "5678", "5678");
        waitForToast(R.string.current_password_input);
        fill(change, "1234", "", "5678");
        waitForToast(R.string.new_password_input);
        fill(change, "1234", "5678", "");
        waitForToast(R.string.new_password_input_confirm);
        fill(change, "1234", "5678", "5679");
        waitForToast(R.string.not_match_between_new_password_and_new_password_confirm);

        // A wrong current password is refused by the server, and the stored password stays 1234.
        fill(change, "9999", "5678", "5678");
        waitForToast(R.string.error_request_changee_password_process);
        assertEquals("1234", server.user("kim").password);

        fill(change, "1234", "5678", "5678");
        // On success the screen finishes, the server holds 5678 and the user is signed out.
        waitFor("restart", change::isFinishing);
        assertEquals("5678", server.user("kim").password);
        // A null default that reads back as an empty string shows that the token was overwritten
        // with empty text, not removed.
        assertEquals("", PrefsUtil.getString("stored_access_token", null));
        // auto-login is off, read as the sign-in form reads it
        assertFalse(PrefsUtil.getBoolean("login_auto_check", false));
        // The restart to LoginActivity is read from the application's shadow, where it was
        // started.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void forwardingShowsTheServersStateAndSwitchingPostsOrDeletes() {
        signIn("kim", "1234");
        // Forwarding is on at the server before the screen opens, so the first load must show the
        // toggle checked.
        server.user("kim").forward = true;
        ForwardSettingActivity forward = Robolectric.buildActivity(ForwardSettingActivity.class).setup().get();
        ToggleButton toggle = forward.findViewById(R.id.forward_check_switch);
        View progress = forward.findViewById(R.id.progress_circular_layout);
        // The toggle is usable only after the load has ended and the progress layout is gone.
        waitFor("state", () -> toggle.isEnabled() && progress.getVisibility() == View.GONE);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        waitFor("forward off", () -> !server.user("kim").forward && progress.getVisibility() == View.GONE);
        assertTrue(server.requests.contains("DELETE /uCapRestApi/api/v1.0/call/forward"));
        assertFalse(toggle.isChecked());

        toggle.performClick();
        waitFor("forward on", () -> server.user("kim").forward && progress.getVisibility() == View.GONE);

        // A bad access token makes the next request fail; the toggle must return to checked and
        // the server must stay on.
        app.getLoginModel().setACCESS_TOKEN("expired");
        toggle.performClick();
        waitForToast(R.string.error_request_forward_unset_process);
        assertTrue(toggle.isChecked());
        assertTrue(server.user("kim").forward);
    }

    @Test
    public void versionInfoOffersANewerServerVersion() {
        signIn("kim", "1234");
        VersionInfoActivity same = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        assertEquals("현재 버전 1.0.0", text(same, R.id.info_old_version_text));
        Button latest = same.findViewById(R.id.info_update_btn);
        // The update button stays hidden until the server's version has arrived; when it matches
        // 1.0.0, the button is disabled and shows the up-to-date text.
        waitFor("button", () -> latest.getVisibility() == android.view.View.VISIBLE);
        assertFalse(latest.isEnabled());
        assertEquals(same.getString(R.string.version_check_string_2), latest.getText().toString());

        // 2.0-rc1 is expected to count as newer than 1.0.0, and the button names it in full.
        server.setVersion("2.0-rc1");
        VersionInfoActivity newer = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        Button update = newer.findViewById(R.id.info_update_btn);
        waitFor("button", () -> update.getVisibility() == android.view.View.VISIBLE);
        assertTrue(update.isEnabled());
        assertEquals("업데이트 v2.0-rc1", update.getText().toString());

        update.performClick();
        // Pressing the button downloads the APK named after that version.
        waitFor("download", () -> server.requests.contains("GET /download/app-2.0-rc1.apk"));
        // The download is no package signed like this app, so it is refused, not installed.
        waitForToast(R.string.file_down_fail_message);
    }
}
