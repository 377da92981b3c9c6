/*
 * Base for the app's Robolectric tests. Before each test it starts CallServer, resets PrefsUtil
 * and the static fields of MainTabActivity by reflection, empties DeviceProvider's lists and
 * registers it under the contacts, call-log and media authorities; after each test it stops the
 * server. openLogin, submitLogin and signIn drive the login form and follow the intent it starts
 * to a MainTabActivity. waitFor spins the main looper until a condition holds, and the other wait
 * helpers build on it.
 */
package apptest;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import callserver.CallServer;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.LoginActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import util.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh server stand-in for each test, gives the app's process-wide state a fresh start
 * (as a new process would have), and drives the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CallServer server;
    /**
     * The application Robolectric made for this test, cast to the app's own class so tests can
     * call getters such as getOrganizationModel.
     */
    protected CubeCallLiteApplication app;

    @Before
    public void startServerAndProcess() throws Exception {
        server = CallServer.start();
        app = (CubeCallLiteApplication) RuntimeEnvironment.getApplication();
        // Clearing prefs first means PrefsUtil holds nothing from an earlier test when init is
        // called with this test's application.
        setStatic(PrefsUtil.class, "prefs", null);
        PrefsUtil.init(app);
        // These MainTabActivity fields are static and so survive from one test to the next in the
        // same JVM; each is set back to null.
        for (String name : new String[]{"contacts", "pendingSearch", "contactListFragment", "searchResultFragment"}) {
            setStatic(MainTabActivity.class, name, null);
        }
        // loading is reset to false, so waitForContacts does not take an import left from an
        // earlier test as still running.
        setStatic(MainTabActivity.class, "loading", false);
        // The lists are static and shared by every registered provider instance, so they are
        // emptied here and each test adds its rows before signing in.
        DeviceProvider.contacts.clear();
        DeviceProvider.calls.clear();
        // With no latch set, contact-list queries return at once.
        DeviceProvider.contactsGate = null;
        // One DeviceProvider class serves all three authorities; query tells them apart by the
        // URI's authority.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(DeviceProvider.class, "call_log");
        Robolectric.setupContentProvider(DeviceProvider.class, "media");
    }

    @After
    public void stopServer() {
        // @After runs even when the test throws, so the server is stopped after every test.
        CallServer.stop();
    }

    /**
     * setStatic and getStatic pass null as the instance because the fields are static;
     * getDeclaredField finds only fields declared on type itself, not inherited ones.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Grants on the shadow application, so it has to be called before the screen that checks the
     * permission is built.
     */
    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds, while background tasks run on their threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds, polled about every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs what background tasks have posted back to the main looper, which is why
            // the condition is checked after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached only when the deadline passes without the condition holding; fail throws an
        // AssertionError.
        fail("timed out waiting for " + what);
    }

    protected static void waitForToast(int resId) {
        String expected = RuntimeEnvironment.getApplication().getString(resId);
        // Only the latest toast is compared, so if a different toast appears after the expected
        // one the wait keeps going.
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one (not a permission request) and returns that intent. */
    protected static Intent waitForStarted(Activity activity, Class<? extends Activity> expected) {
        // The peek leaves the queue as it is; the intent is taken off only by
        // getNextStartedActivity below, once one with a component is at the head.
        waitFor("start of " + expected.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails when the started activity is a different class from expected.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Both text overloads cast the found view to TextView, so the id must name a TextView or a
     * subclass of it under the given activity or root.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the launcher activity with the call-log permission granted. */
    protected LoginActivity openLogin() {
        // The grant comes before setup, which creates, starts and resumes the activity, so the
        // login screen finds READ_CALL_LOG already held.
        grant(Manifest.permission.READ_CALL_LOG);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the user's id and password on the login form and presses the button. */
    protected static void submitLogin(LoginActivity login, String id, String password) {
        ((TextView) login.findViewById(R.id.login_id)).setText(id);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        // performClick runs the listener at once on this thread; whatever it starts in the
        // background is left to the wait helpers.
        login.findViewById(R.id.login_button).performClick();
    }

    /** Signs in from the app's start and opens the main screen it leads to. */
    protected MainTabActivity signIn(String id, String password) {
        LoginActivity login = openLogin();
        submitLogin(login, id, password);
        // Robolectric does not open a started activity by itself, so the intent is taken here and
        // used to build MainTabActivity, carrying along any extras the login put in it.
        Intent main = waitForStarted(login, MainTabActivity.class);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        // Idling once more lets work the main screen posted during setup run before the test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Gives the device these contacts (id, name, number), signs in and waits for their import. */
    protected MainTabActivity signInWithContacts(String[]... deviceContacts) {
        // The contacts permission is granted before sign-in so the main screen can import at
        // start; the rows are appended to the static list the provider reads.
        grant(Manifest.permission.READ_CONTACTS);
        DeviceProvider.contacts.addAll(java.util.Arrays.asList(deviceContacts));
        MainTabActivity main = signIn("kim", "1234");
        waitForContacts();
        return main;
    }

    /** Waits until the main screen has imported the device contacts into its cache. */
    protected static void waitForContacts() {
        waitFor("contacts", () -> {
            try {
                // The import counts as done only when loading is false and contacts is non-null; a
                // null contacts with loading false keeps the wait going.
                return !(Boolean) getStatic(MainTabActivity.class, "loading") && getStatic(MainTabActivity.class, "contacts") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Returns the first fragment of that class in the activity's support fragment manager;
     * fragments held by child managers are not searched.
     */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The device's contacts and call log, as Android's providers would serve them. */
    public static class DeviceProvider extends ContentProvider {
        /** id, name, number */
        public static final List<String[]> contacts = new ArrayList<>();
        /** number, type, date (ms), duration */
        public static final List<Object[]> calls = new ArrayList<>();
        /** the file a picked image stands for */
        public static String imagePath;
        /** while set and closed, reading the contact list waits, as a slow device would */
        public static java.util.concurrent.CountDownLatch contactsGate;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; its data lives in the static lists,
            // so there is nothing to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A media query gets one _data row holding imagePath, whatever the path or selection.
            if (uri.getAuthority().equals("media")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
                cursor.addRow(new Object[]{imagePath});
                return cursor;
            }
            // Call-log rows come back in the order tests added them; projection, selection and
            // sort are ignored.
            if (uri.getAuthority().equals("call_log")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"number", "type", "date", "duration"});
                for (Object[] call : calls) cursor.addRow(call);
                return cursor;
            }
            List<String> segments = uri.getPathSegments();
            // Any other authority is read as contacts: a path of one segment is the contact list,
            // answered with ids only.
            if (segments.size() == 1) {
                try {
                    // While the latch is set and not counted down, this blocks the querying
                    // thread, and the task that asked waits with it.
                    if (contactsGate != null) contactsGate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                for (String[] contact : contacts) cursor.addRow(new Object[]{contact[0]});
                return cursor;
            }
            // A longer path is one contact's data: segment 1 is matched against each contact's id,
            // so id 2 yields a name row and a phone row, and an unknown id yields an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mimetype", "photo_uri", "data1", "data2"});
            for (String[] contact : contacts) {
                if (contact[0].equals(segments.get(1))) {
                    cursor.addRow(new Object[]{1, "vnd.android.cursor.item/name", null, contact[1], null});
                    cursor.addRow(new Object[]{2, "vnd.android.cursor.item/phone_v2", null, contact[2], 2});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods change nothing and report no type, no URI and no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
