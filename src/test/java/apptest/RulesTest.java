/*
 * Robolectric tests pin down behaviour the app's screens depend on, each checking a helper
 * directly with inputs it builds itself. Preferences are checked before and after PrefsUtil.init,
 * tokens through a StringCrypto round trip, and dates through TimeFormatter. Two tests change
 * static fields through AppTestBase.setStatic: the logging test restores its flag in a finally
 * block, and the preferences test ends with PrefsUtil initialised again.
 */
package apptest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.text.Spanned;
import android.provider.Settings;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import app.imageload.core.Option;
import app.imageload.core.Options;
import crypto.SimpleCrypto;
import image.file.FileDecoder;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.manager.WrapLinearLayoutManager;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.model.BaseDataModel.ENUM_TYPE_YND;
import util.BitmapUtils;
import util.ChosungUtil;
import util.Logger;
import util.PermissionUtils;
import util.PrefsUtil;
import util.StringCrypto;
import util.StringUtils;
import util.TimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void prefsBeforeInitGiveFalseNullAndRefuseWritesThenWorkAfterInit() throws Exception {
        // Clearing PrefsUtil's static prefs field returns the class to its uninitialised state;
        // the assertions expect reads to return the given default and putString to report false
        // rather than throw.
        AppTestBase.setStatic(PrefsUtil.class, "prefs", null);
        assertTrue(PrefsUtil.getBoolean("login_auto_check", true));
        assertEquals("default", PrefsUtil.getString("line_number", "default"));
        assertFalse(PrefsUtil.putString("line_number", "07000001001"));

        // After init the key still reads as its default, which shows that the refused write before
        // init stored nothing.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        assertEquals("default", PrefsUtil.getString("line_number", "default"));
        // Reading back with the opposite default, false, proves that the stored true is returned
        // rather than the default.
        assertTrue(PrefsUtil.putBoolean("login_auto_check", true));
        assertTrue(PrefsUtil.getBoolean("login_auto_check", false));
        // a string stored under a boolean key reads back as the default
        PrefsUtil.putString("login_auto_check", "");
        assertTrue(PrefsUtil.getBoolean("login_auto_check", true));
    }

    @Test
    public void stringCryptoRoundTripsAndGivesEmptyForWhatItCannotDecrypt() {
        String token = "a1b2-c3d4-e5f6";
        String encrypted = StringCrypto.encrypt(token);
        // The encrypted text must differ from the token, and decrypting it must give the token
        // back unchanged.
        assertNotEquals(token, encrypted);
        assertEquals(token, StringCrypto.decrypt(encrypted));
        // Plain text, an empty string and text that SimpleCrypto encrypted under another key name
        // are all expected to decrypt to an empty string, not null or an exception.
        assertEquals("", StringCrypto.decrypt("not encrypted"));
        assertEquals("", StringCrypto.decrypt(""));
        assertEquals("", StringCrypto.decrypt(SimpleCrypto.getInstance("another name").encrypt(token)));
    }

    @Test
    public void relativeDatesTakeThreeFormsAndBadInputGivesEmpty() {
        Calendar today = Calendar.getInstance();
        // A timestamp on today's date is expected as a 12-hour time alone with the morning or
        // afternoon marker: 13:05:00 gives 오후 01:05, and fractional seconds such as .250 are
        // accepted.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today.getTime());
        assertEquals("오후 01:05", TimeFormatter.formatRelativeDate(day + " 13:05:00"));
        assertEquals("오전 09:30", TimeFormatter.formatRelativeDate(day + " 09:30:00.250"));

        Calendar other = Calendar.getInstance();
        // Day 1 or day 2 of the year is always another day than today but in the same year; on
        // January 1 it picks day 2.
        other.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
        other.set(Calendar.HOUR_OF_DAY, 12);
        other.set(Calendar.MINUTE, 25);
        String thisYear = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(other.getTime());
        // Another day this year is expected as month.day and the weekday in the default locale,
        // then a line break and the 12-hour time; 12:25 counts as afternoon.
        assertEquals(new SimpleDateFormat("MM.dd(EEE)", Locale.getDefault()).format(other.getTime()) + "\n오후 12:25",
                TimeFormatter.formatRelativeDate(thisYear));

        String lastYear = (today.get(Calendar.YEAR) - 1) + "-02-05 00:10:00";
        // A date in last year puts the year in front; the weekday is matched with .+ because it
        // depends on the date, and 00:10 shows as 12:10 in the morning.
        assertTrue(TimeFormatter.formatRelativeDate(lastYear).matches((today.get(Calendar.YEAR) - 1) + "\\.02\\.05\\(.+\\)\\n오전 12:10"));

        // Null or unparseable text formats as empty, timestamp 0 formats as empty, and failed
        // parses give 0 instead of throwing.
        assertEquals("", TimeFormatter.formatRelativeDate(null));
        assertEquals("", TimeFormatter.formatRelativeDate("yesterday"));
        assertEquals("", TimeFormatter.formatTimestamp(0));
        assertEquals(0, TimeFormatter.parseTimestamp("yesterday"));
        assertEquals(0, TimeFormatter.parseTimestamp(null));
        assertEquals("2011-02-05 12:25:00", TimeFormatter.formatTimestamp(TimeFormatter.parseTimestamp("2011-02-05 12:25:00")));
    }

    @Test
    public void koreanInitialsReplaceSyllablesAndKeepEverythingElse() {
        // getInitial takes (c - 0xAC00) / 588 as the table index: 홍 is U+D64D, 10829 past U+AC00,
        // and 10829 / 588 = 18, the last entry ㅎ.
        assertEquals("ㅎㄱㄷ", ChosungUtil.getInitial("홍길동"));
        assertEquals("ㄲㅃㅆ", ChosungUtil.getInitial("꿀빵쌀"));
        // Standalone jamo lie outside the range U+AC00 to U+D7A3, so they pass through unchanged,
        // as do Latin letters, digits and spaces.
        assertEquals("ㅎㄱ", ChosungUtil.getInitial("ㅎㄱ"));
        assertEquals("kim 02", ChosungUtil.getInitial("kim 02"));
        assertEquals("ㄱa", ChosungUtil.getInitial("김a"));
    }

    @Test
    public void numbersKeepDigitsStarAndHashOnly() {
        // Every character other than 0-9, * and # is deleted, so the leading +, the space and the
        // dashes go.
        assertEquals("821012345678", StringUtils.normalizePhoneNumber("+82 10-1234-5678"));
        assertEquals("*1234#", StringUtils.normalizePhoneNumber("*12-34#"));
        assertEquals("", StringUtils.normalizePhoneNumber(null));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // isEmpty checks only for null and length, so a single space counts as not empty.
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void highlightColoursEveryMatchIgnoringCase() {
        // highlight lowercases both strings and restarts each search at the end of the last match:
        // in "kim and kim" it finds 0, then searches from 3 and finds 8, giving two spans.
        Spanned text = (Spanned) StringUtils.highlight("kim", "Kim and KIM");
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(Color.parseColor("#00aeec"), spans[0].getForegroundColor());
        assertEquals(8, text.getSpanStart(spans[1]));
        // With no match the text has no spans at all, and a null text gives an empty string.
        assertEquals(0, ((Spanned) StringUtils.highlight("lee", "Kim")).getSpans(0, 3, Object.class).length);
        assertEquals("", StringUtils.highlight("kim", null).toString());
    }

    @Test
    public void permissionsNeedEveryResultGrantedAndRationalesFollowTheRequestCode() {
        // allGranted is expected to be false for an empty result array and true only when every
        // entry is PERMISSION_GRANTED.
        assertFalse(PermissionUtils.allGranted(new int[0]));
        assertTrue(PermissionUtils.allGranted(new int[]{PackageManager.PERMISSION_GRANTED}));
        assertFalse(PermissionUtils.allGranted(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));

        android.content.Context context = RuntimeEnvironment.getApplication();
        String appName = context.getString(R.string.app_name);
        // Code 2000 is expected to fill permission_request with the storage rationale, the app
        // name and the storage label, in that order; 3000 has no rationale.
        assertEquals(context.getString(R.string.permission_request, context.getString(R.string.permisson_write_external_storage_rational),
                appName, context.getString(R.string.permisson_storage)), PermissionUtils.getRationaleMessage(context, 2000));
        assertTrue(PermissionUtils.getRationaleMessage(context, 5000).contains(context.getString(R.string.permisson_call)));
        assertTrue(PermissionUtils.getRationaleMessage(context, 7000).contains(context.getString(R.string.permisson_addressbook)));
        assertEquals("", PermissionUtils.getRationaleMessage(context, 3000));
    }

    @Test
    public void permissionRequestsAskOnlyForWhatIsDeniedAndTheSettingsDialogLeadsToTheAppsSettings() {
        // Robolectric starts with the permission denied, so requestPermissions returns false and
        // records a request with code 2000.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PermissionUtils.requestPermissions(activity, 2000, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(2000, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.requestPermissions(activity, 2000, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // This clears the queue of started activities, so the intent read below is the one the
        // dialog launches.
        shadowOf(activity).clearNextStartedActivities();

        PermissionUtils.showSettingsDialog(activity, "needed", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the third argument true, the dialog is expected not to be cancelable.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the settings page for this package and leaves the activity
        // running; the negative button finishes it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());

        PermissionUtils.showSettingsDialog(activity, "needed", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsAreWrittenOnlyWhenTheAppIsDebuggable() throws Exception {
        // With debuggable false, nothing is written under the A-Call tag.
        Logger.logError("hidden");
        assertTrue(ShadowLog.getLogsForTag("A-Call").isEmpty());
        AppTestBase.setStatic(CubeCallLiteApplication.class, "debuggable", true);
        try {
            Logger.logError("shown");
        } finally {
            AppTestBase.setStatic(CubeCallLiteApplication.class, "debuggable", false);
        }
        // "[class::method] message", the class and method read off the stack
        assertTrue(ShadowLog.getLogsForTag("A-Call").get(0).msg.matches("\\[\\w+::\\w+\\] shown"));
    }

    @Test
    public void theListLayoutSurvivesAnIndexOutOfBoundsDuringLayout() {
        // Three rows, and the middle one throws while binding; the layout pass must not let the
        // exception escape.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new WrapLinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (position == 1) throw new IndexOutOfBoundsException("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // A fixed size of 300 by 600 lets measure and layout run a full pass without a parent
        // view.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void yndFlagsMatchExactlyOrGiveNull() {
        // Flags match case-sensitively: lower-case y and null both give null.
        assertEquals(ENUM_TYPE_YND.Y, ENUM_TYPE_YND.getTypeFromValue("Y"));
        assertEquals(ENUM_TYPE_YND.D, ENUM_TYPE_YND.getTypeFromValue("D"));
        assertNull(ENUM_TYPE_YND.getTypeFromValue("y"));
        assertNull(ENUM_TYPE_YND.getTypeFromValue(null));
    }

    @Test
    public void bitmapsScaleByTheirLongSideAndRotateByTheirExifOrientation() throws Exception {
        Bitmap wide = Bitmap.createBitmap(1000, 333, Bitmap.Config.ARGB_8888);
        // Scaling 1000 by 333 to a long side of 100 uses a factor of 0.1, so the height is 33.3
        // and ends up as 33.
        Bitmap scaled = BitmapUtils.scaleBitmapKeepRatio(wide, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(33, scaled.getHeight());
        assertNull(BitmapUtils.scaleBitmapKeepRatio(null, 100));

        Bitmap small = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // For 400 by 300 with the flag true, a target of 800 enlarges it to 600 high while 200
        // leaves it at 300; with the flag false, 200 shrinks it to 150.
        assertEquals(600, BitmapUtils.scaleBitmapConditional(small, 800, true).getHeight());
        assertEquals(300, BitmapUtils.scaleBitmapConditional(small, 200, true).getHeight());
        assertEquals(150, BitmapUtils.scaleBitmapConditional(small, 200, false).getHeight());

        // Rotating by 90 swaps width and height; rotating by 0 returns the same instance.
        Bitmap rotated = BitmapUtils.rotateBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90);
        assertEquals(30, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertSame(small, BitmapUtils.rotateBitmap(small, 0));

        File photo = File.createTempFile("photo", ".jpg");
        // ImageIO writes a real JPEG, so ExifInterface can read an orientation tag from it and
        // save one to it.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // No tag gives 0, ROTATE_270 gives 270, and a file that does not exist gives 0 instead of
        // an exception.
        assertEquals(0, BitmapUtils.getExifRotation(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(270, BitmapUtils.getExifRotation(photo.getPath()));
        assertEquals(0, BitmapUtils.getExifRotation(photo.getPath() + ".missing"));
    }

    @Test
    public void imageOptionsFallBackToTheOptionsDefaultAndFilesPassThrough() {
        // defaultOf gives a fallback while the option is unset; empty has none, so get returns
        // null.
        Option<Integer> quality = Option.defaultOf("quality", 90);
        Option<String> format = Option.empty("format");
        Options options = new Options();
        assertEquals(Integer.valueOf(90), options.get(quality));
        assertNull(options.get(format));

        // putAll carries set values into another Options, and equality compares their contents.
        options.set(quality, 50);
        Options copy = new Options();
        copy.putAll(options);
        assertEquals(Integer.valueOf(50), copy.get(quality));
        assertEquals(options, copy);

        File file = new File("photo.jpg");
        FileDecoder files = new FileDecoder();
        // FileDecoder accepts a File that need not exist and returns that same File, ignoring the
        // 10 by 10 size.
        assertTrue(files.handles(file, new com.bumptech.glide.load.Options()));
        assertSame(file, files.decode(file, 10, 10, new com.bumptech.glide.load.Options()).get());
    }
}
