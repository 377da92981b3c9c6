/*
 * Opens profiles from the organization tab and compares another user's profile with one's own. It
 * also changes the profile photo through the gallery and back to the default, and edits the intro
 * and mobile number in their own activities. openProfile takes the intent the list starts and
 * builds ProfileViewActivity from it; the editors are built the same way from the intents the
 * profile starts. Results are fed back with receiveResult so the profile refreshes. Saves go to
 * the test server, and an expired access token makes a save fail.
 */
package apptest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.calllog.OrganizationFragment;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.EditIntroActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.ModifyHpNumberActivity;
import kr.or.zalsalin.cubecalllite.activity.ProfileViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 13: profiles, editing the intro and the mobile number. */
@Config(qualifiers = "w360dp-h1200dp")
public class ProfileTest extends AppTestBase {

    /** Signs in as kim and opens the profile of the given row of kim's department (0 kim, 1 lee). */
    private ProfileViewActivity openProfile(int row) {
        MainTabActivity main = signIn("kim", "1234");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView list = fragment(main, OrganizationFragment.class).getView().findViewById(R.id.recyclerview);
        // Both rows of the department must be laid out before one can be clicked.
        waitFor("my department", () -> list.getChildCount() == 2);
        list.getChildAt(row).performClick();
        // Robolectric only records the started intent, so the profile is built and set up from it
        // to get a live screen.
        Intent intent = waitForStarted(main, ProfileViewActivity.class);
        return Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
    }

    @Test
    public void anotherUsersProfileShowsTheirDetailsWithCallAndMailButtons() {
        ProfileViewActivity profile = openProfile(1);
        // For another user, the other-profile layout shows and both the own-profile details and
        // the modify button are hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_other_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.my_profile_info_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_modify_button).getVisibility());
        assertEquals("이서연", text(profile, R.id.user_name));
        assertEquals("07000001002", text(profile, R.id.profile_other_office));
        assertEquals("lee@company.example", text(profile, R.id.profile_other_mail));

        // The mobile call button passes the dashed mobile number to the call screen.
        profile.findViewById(R.id.call_hp_button).performClick();
        assertEquals("010-3333-4444", waitForStarted(profile, CallWaitActivity.class).getStringExtra("extra_phone_number"));
        profile.findViewById(R.id.send_mail_button).performClick();
        // Mail is sent through a chooser. The mail intent itself is the chooser's EXTRA_INTENT,
        // with the address as the first EXTRA_EMAIL entry.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lee@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void myPhotoIsUploadedFromTheGalleryAndCanGoBackToTheDefault() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileViewActivity profile = openProfile(0);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.my_profile_info_layout).getVisibility());
        assertEquals("010-1111-2222", text(profile, R.id.mobile_phone_number));
        assertEquals("kim@company.example", text(profile, R.id.email));

        // A real 40 by 30 JPEG is written to the cache. Its path goes to DeviceProvider.imagePath
        // before the gallery result is delivered.
        File photo = new File(profile.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DeviceProvider.imagePath = photo.getPath();

        profile.findViewById(R.id.profile_modify_button).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // With no photo set, the modify dialog offers two items, and item 0 starts an ACTION_PICK.
        assertEquals(2, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(0);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result comes back as RESULT_OK with a media content URI as its data.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));

        // The upload counts as done once the server's stored file for the user has the upload
        // files prefix. The profile model must then hold that same URL.
        waitFor("uploaded photo saved", () -> server.user("kim").imageFile.startsWith("https://profile-api.example:8080/files/"));
        String url = server.user("kim").imageFile;
        waitFor("profile updated", () -> url.equals(app.getOrganizationModel().getIMAGE_FILE()));

        profile.findViewById(R.id.profile_modify_button).performClick();
        AlertDialog withDefault = ShadowAlertDialog.getLatestAlertDialog();
        // Once a photo is set, the dialog gains a third item that resets to the default. The
        // server and the model then get an empty file name, and the view shows img_nophoto.
        assertEquals(3, withDefault.getListView().getAdapter().getCount());
        shadowOf(withDefault).clickOnItem(2);
        waitFor("default photo saved", () -> server.user("kim").imageFile.isEmpty());
        waitFor("profile updated", () -> app.getOrganizationModel().getIMAGE_FILE().isEmpty());
        assertEquals(R.drawable.img_nophoto, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.user_profile)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editingMyIntroSavesItAndTheProfileShowsIt() {
        ProfileViewActivity profile = openProfile(0);
        // Tapping the intro row starts the editor. The editor is built from that intent so its
        // result can be sent back to the profile.
        profile.findViewById(R.id.my_profile_intro_layout).performClick();
        Intent edit = waitForStarted(profile, EditIntroActivity.class);
        EditIntroActivity editor = Robolectric.buildActivity(EditIntroActivity.class, edit).setup().get();

        ((android.widget.EditText) editor.findViewById(R.id.intro_message_edit)).setText("모바일 개발 담당");
        // A successful save shows a toast, stores the text on the server and finishes with
        // RESULT_OK.
        shadowOf(editor).clickMenuItem(R.id.intro_save_btn);
        waitForToast(R.string.success_modify_intro);
        assertEquals("모바일 개발 담당", server.user("kim").intro);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Feeding RESULT_OK back to the profile makes it show the new intro.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("모바일 개발 담당", text(profile, R.id.intro_message));
    }

    @Test
    public void aRefusedIntroSaveToastsAndStaysOpen() {
        ProfileViewActivity profile = openProfile(0);
        // The token is expired after the profile is open. This editor is built with no intent; its
        // refused save shows a toast, keeps the editor open and leaves the intro empty on both the
        // server and the profile.
        app.getLoginModel().setACCESS_TOKEN("expired");
        EditIntroActivity editor = Robolectric.buildActivity(EditIntroActivity.class).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.intro_message_edit)).setText("새 소개");
        shadowOf(editor).clickMenuItem(R.id.intro_save_btn);
        waitForToast(R.string.error_modify_intro);
        assertFalse(editor.isFinishing());
        assertEquals("", server.user("kim").intro);
        assertEquals("", text(profile, R.id.intro_message));
    }

    @Test
    public void theMobileNumberMustBe010WithElevenDigitsBeforeItIsSaved() {
        ProfileViewActivity profile = openProfile(0);
        profile.findViewById(R.id.my_profile_hp_number_layout).performClick();
        Intent modify = waitForStarted(profile, ModifyHpNumberActivity.class);
        ModifyHpNumberActivity editor = Robolectric.buildActivity(ModifyHpNumberActivity.class, modify).setup().get();
        android.widget.EditText number = editor.findViewById(R.id.hp_number_edit);
        // The editor opens prefilled with the current mobile number.
        assertEquals("010-1111-2222", number.getText().toString());

        // A number with too few digits and one with a prefix other than 010 are each rejected with
        // a toast, and the server's number stays unchanged.
        for (String wrong : new String[]{"010-123-4567", "011-1234-5678"}) {
            number.setText(wrong);
            shadowOf(editor).clickMenuItem(R.id.intro_save_btn);
            waitForToast(R.string.alert_input_correct_hp_number);
            assertEquals("010-1111-2222", server.user("kim").hpNumber);
        }

        // a refused save leaves my number as the server has it, and can be tried again
        String token = app.getLoginModel().getACCESS_TOKEN();
        app.getLoginModel().setACCESS_TOKEN("expired");
        number.setText("010-9876-5432");
        shadowOf(editor).clickMenuItem(R.id.intro_save_btn);
        // The refused number save uses the error_modify_intro toast string, and the model keeps
        // the old number.
        waitForToast(R.string.error_modify_intro);
        assertEquals("010-1111-2222", app.getOrganizationModel().getHP_NUMBER());

        // Once the saved token is restored, the same text saves. The new number reaches the
        // server, and reaches the profile after RESULT_OK is fed back; the save uses the
        // intro_save_btn menu id here too.
        app.getLoginModel().setACCESS_TOKEN(token);
        shadowOf(editor).clickMenuItem(R.id.intro_save_btn);
        waitForToast(R.string.success_modify_intro);
        assertEquals("010-9876-5432", server.user("kim").hpNumber);
        shadowOf(profile).receiveResult(modify, Activity.RESULT_OK, null);
        assertEquals("010-9876-5432", text(profile, R.id.mobile_phone_number));
    }
}
