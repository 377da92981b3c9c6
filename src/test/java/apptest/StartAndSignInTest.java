/*
 * Robolectric tests walk through app start and sign-in against AppTestBase's test server. They
 * cover the call-log permission gate, the form and its errors, how tokens are stored, automatic
 * sign-in on the next start, and the update offer when the server reports a newer version. Results
 * are awaited by polling for toasts, started activities and dialogs.
 */
package apptest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.state.AppState;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.LoginActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import util.PrefsUtil;
import util.StringCrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: open the app, sign in, stay signed in, update check at sign-in. */
public class StartAndSignInTest extends AppTestBase {

    @Test
    public void openingAsksForTheCallLogAndShowsTheFormOnceAllowed() {
        // The Application has already set AppState.initialized before any activity here is built.
        assertTrue(AppState.initialized);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opening the sign-in screen asks for the call log with request code 6000.
        assertEquals(6000, shadowOf(login).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.READ_CALL_LOG);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // delivers the result by hand.
        login.onRequestPermissionsResult(6000, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_id).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.splashs).getVisibility());
    }

    @Test
    public void denyingTheCallLogClosesTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A denial for code 6000 shows the closing toast and finishes the activity.
        login.onRequestPermissionsResult(6000, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitForToast(R.string.app_close_because_permisson_denied);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signingInStoresTheTokensEncryptedAndOpensTheMainScreen() {
        LoginActivity login = openLogin();
        submitLogin(login, "kim", "1234");
        waitForStarted(login, MainTabActivity.class);

        String accessToken = app.getLoginModel().getACCESS_TOKEN();
        String stored = PrefsUtil.getString("stored_access_token", "");
        // The stored tokens must differ from the raw ones, yet StringCrypto must decrypt them back
        // to the raw values.
        assertNotEquals(accessToken, stored);
        assertEquals(accessToken, StringCrypto.decrypt(stored));
        assertEquals(app.getLoginModel().getREFRESH_TOKEN(), StringCrypto.decrypt(PrefsUtil.getString("stored_refresh_token", "")));
        // The line number and the user sequence are saved from kim's sign-in.
        assertEquals("07000001001", PrefsUtil.getString("line_number", ""));
        assertEquals(1, app.getLoginModel().getUSER_SEQ());
    }

    @Test
    public void signInFailuresKeepTheForm() {
        LoginActivity login = openLogin();
        // An id of one space counts as missing, just as an empty password does.
        submitLogin(login, " ", "1234");
        waitForToast(R.string.input_your_id);
        submitLogin(login, "kim", "");
        waitForToast(R.string.input_your_password);

        submitLogin(login, "kim", "wrong");
        waitForToast(R.string.error_login_process);
        assertEquals(View.GONE, login.findViewById(R.id.splashs).getVisibility());

        // Resetting toasts stops the earlier error toast from satisfying the next wait; stopping
        // CallServer makes the request itself fail, which must show the same error and start
        // nothing.
        ShadowToast.reset();
        callserver.CallServer.stop();
        submitLogin(login, "kim", "1234");
        waitForToast(R.string.error_login_process);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void tickedAutoLoginGoesStraightToTheMainScreenOnTheNextStart() {
        LoginActivity first = openLogin();
        // Ticking auto-login before sign-in makes the next LoginActivity skip the form.
        first.findViewById(R.id.login_auto_check).performClick();
        submitLogin(first, "kim", "1234");
        waitForStarted(first, MainTabActivity.class);
        String firstRefresh = app.getLoginModel().getREFRESH_TOKEN();

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The next start shows the splash and opens the main screen by itself.
        assertEquals(View.VISIBLE, next.findViewById(R.id.splashs).getVisibility());
        waitForStarted(next, MainTabActivity.class);
        // There are exactly two token requests, the first sign-in and the refresh on restart, and
        // the refresh hands out a new refresh token.
        assertTrue(server.requests.stream().filter(r -> r.equals("POST /restapi/oauth/token")).count() == 2);
        assertNotEquals(firstRefresh, app.getLoginModel().getREFRESH_TOKEN());
    }

    @Test
    public void aRefusedStoredTokenShowsTheFormWithAnError() {
        // Auto-login with tokens the server never issued must fail, bring back the form with an
        // error and start nothing.
        PrefsUtil.putBoolean("login_auto_check", true);
        PrefsUtil.putString("stored_access_token", StringCrypto.encrypt("old-access"));
        PrefsUtil.putString("stored_refresh_token", StringCrypto.encrypt("old-refresh"));
        LoginActivity login = openLogin();
        waitForToast(R.string.error_login_process);
        assertEquals(View.GONE, login.findViewById(R.id.splashs).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Signs in while the server announces the given version, up to the update dialog. */
    private LoginActivity signInToUpdateDialog(String version) {
        // The version is set before the screen opens, so the check after sign-in sees it.
        server.setVersion(version);
        LoginActivity login = openLogin();
        submitLogin(login, "kim", "1234");
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return login;
    }

    @Test
    public void aNewerServerVersionOffersTheUpdate() {
        LoginActivity login = signInToUpdateDialog("1.0.1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message names the offered version.
        assertEquals(login.getString(R.string.updateMessage, "1.0.1"), shadowOf(dialog).getMessage().toString());

        // Accepting downloads that version's APK instead of opening the main screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("download", () -> server.requests.contains("GET /download/app-1.0.1.apk"));
        // The download is no package signed like this app, so it is refused, not installed.
        waitForToast(R.string.file_down_fail_message);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void cancellingTheUpdateOpensTheMainScreen() {
        // 2.0 is newer than 1.0.0 though it has fewer parts
        LoginActivity login = signInToUpdateDialog("2.0");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForStarted(login, MainTabActivity.class);
    }

    @Test
    public void anOlderServerVersionOpensTheMainScreenWithoutAsking() {
        // An older server version opens the main screen with no dialog and leaves the sign-in
        // screen alive.
        server.setVersion("0.9.9");
        LoginActivity login = openLogin();
        submitLogin(login, "kim", "1234");
        waitForStarted(login, MainTabActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(login.isDestroyed());
    }
}
