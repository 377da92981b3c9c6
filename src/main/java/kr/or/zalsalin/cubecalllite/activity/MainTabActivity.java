/*
 * Hosts the app's five-tab main screen, a call popup for an organization member, and a shared
 * progress overlay, and runs the contact search behind the dial pad and contact tabs. Device
 * contacts that have a phone number are copied into a local ORMLite table. searchContacts serves
 * queries from a cached copy of that table and starts a background reload when the table is empty.
 * Background tasks filter the cached list and hand the matches to the dial pad fragment or the
 * contact fragment. The static methods and tasks share state through static fields, and onCreate
 * must run before them because it sets instance, progressLayout and loadingCount.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.DatabaseConnection;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

import app.calllog.CallLogFragment;
import app.calllog.ContactFragment;
import app.calllog.DialpadFragment;
import app.calllog.OrganizationFragment;

import db.query.OrmTask;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.model.ContactModel;
import kr.or.zalsalin.cubecalllite.model.LoginModel;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import base.BaseActivity;

import adapter.MainPagerAdapter;

import org.jetbrains.annotations.NotNull;

import dao.DaoProvider;

import util.ChosungUtil;
import util.Logger;
import util.StringUtils;
import util.ToastUtils;

/**
 * Because the search state and the overlay view are static, the newest onCreate replaces what an
 * earlier instance of this activity set.
 */
public class MainTabActivity extends BaseActivity
{

    private TabLayout tabLayout;
    /**
     * Full-screen popup for one organization member. While it is shown, the back key and the close
     * button only hide it and restore the action bar.
     */
    private RelativeLayout callPopupLayout;

    /**
     * Static so that the static updateProgress can reach it from task callbacks. It stays null
     * until onCreate assigns it, so updateProgress must not be called before then.
     */
    private static RelativeLayout progressLayout;
    /**
     * Count of running operations that want the overlay shown. For example, a reload starts (1),
     * then a filter starts (2), then the reload ends (1), so the overlay is still visible; when
     * the filter ends (0) it hides.
     */
    private static int loadingCount;

    private CubeCallLiteApplication application;
    /**
     * Wall-clock milliseconds of the last back press that did not close the popup. Starting at 0
     * means the first press is never within the two-second exit window.
     */
    private long lastBackPressTime = 0;

    /**
     * The four fragment references are filled in by onAttachFragment. The two static ones are read
     * by the static search method and by the tasks, which have no activity instance of their own.
     */
    private CallLogFragment callLogFragment;
    private OrganizationFragment organizationFragment;
    private static ContactFragment contactListFragment;
    private static DialpadFragment searchResultFragment;

    /**
     * Action bar title saved by showCallPopup. Null means nothing is waiting to be restored.
     */
    private CharSequence savedTitle;

    /**
     * Undoes the changes showCallPopup makes to the action bar: the translucent black background
     * goes back to opaque 0xFF00aeec, and the saved title is restored.
     */
    private void resetActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF00aeec));
            // 팝업 표시 전에 저장해 둔 title 복원 (팝업이 없었으면 지금 title 그대로)
            if (savedTitle != null)
                getSupportActionBar().setTitle(savedTitle);
            // Clearing the title afterwards means a second call, such as a back press after the
            // close button, leaves the current title unchanged.
            savedTitle = null;
        }
    }

    /**
     * Shared search state. loading is true only while ContactReloadTask runs, contacts is the
     * cached list and stays null until loaded, and pendingSearch is the query waiting for that
     * load, pendingNumeric whether the dial pad asked it.
     */
    private static boolean loading;
    /**
     * Stays null until the first successful table read. After a reload it is at least an empty
     * list, so a reload is never started again for the same cache.
     */
    private static ArrayList<ContactModel> contacts;
    private static String pendingSearch;
    private static boolean pendingNumeric;

    /**
     * The latest created activity. The tasks receive it but keep only a WeakReference, so a
     * finished activity can still be collected.
     */
    private static MainTabActivity instance;

    /**
     * Reads every ContactModel row through OrmTask, sorted by NAME ascending, and returns the rows
     * directly to the caller.
     */
    public static ArrayList<ContactModel> queryContacts()
    {
        OrmTask task = new OrmTask();
        task.setOperationType(OrmTask.OperationType.SELECT);
        task.setDaoClass(ContactModel.class);
        task.createQueryBuilder().orderBy("NAME", true);
        ArrayList<ContactModel> list = (ArrayList<ContactModel>) task.execute(null);

        // A null result and an empty result both become null, so callers only need to test for
        // null to mean "no rows in the table".
        return (list == null || list.size() <= 0) ? null : list;
    }

    /**
     * Entry point for contact searches, with three paths. During a reload, the query is only
     * remembered. With no cached list and an empty table, a reload starts and the query waits for
     * it. Otherwise the query is answered from the cache, directly or through a filter task.
     */
    public static void searchContacts(String search, boolean isNumeric)
    {
        if (loading) // loading 중 호출된 경우, 기억만 해 두었다가 완료된 후 처리한다.
        {
            // A later call overwrites an earlier one. If a user types "k" and then "ki" during a
            // reload, only "ki" is replayed when the reload finishes.
            pendingSearch = search;
            pendingNumeric = isNumeric;
        }
        else
        {
            // On the first search, the table is read right away. If it already has rows,
            // ContactLoadTask then refreshes the table from the device in the background, without
            // blocking or showing progress.
            if (contacts == null)
            {
                contacts = queryContacts();
                if (contacts != null)
                    new ContactLoadTask(instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Still null means the table had no rows. The query is parked and ContactReloadTask
            // fills the table, then calls back here with the parked query.
            if (contacts == null)
            {
                pendingSearch = search;
                pendingNumeric = isNumeric;
                new ContactReloadTask(instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Resetting to an empty string marks that no query is waiting.
                // ContactLoadTask.onPostExecute checks this before pushing the full list to the
                // contact fragment.
                pendingSearch = "";
                // Empty text in a name search shows the whole cached list with no task. An empty
                // numeric query still goes to the filter, where "".contains-style matching lets
                // every number through.
                if (StringUtils.isEmpty(search) && !isNumeric)
                {
                    if (contactListFragment != null)
                        contactListFragment.setContacts(contacts);
                }
                else
                {
                    // Filtering runs on the thread pool against a copy of the cached list. The
                    // result goes to the dial pad fragment when isNumeric is true, and to the
                    // contact fragment otherwise.
                    new ContactFilterTask(instance, search, contacts, isNumeric).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Gives each of the five tabs an inflated custom_tab view with its label and icon. It must run
     * after setupWithViewPager has created the tabs, which is why onCreate calls it from the
     * posted runnable.
     */
    private void setupTabs()
    {
        TextView tabView;

        // Tab 0 starts in the selected look, with the pressed icon variant and blue text, because
        // the pager opens on the first page. The action bar title is set to match below.
        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getResources().getString(R.string.dialpad_tab_name));
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_dial_p, 0, 0);
        tabView.setTextColor(Color.parseColor("#00aeec"));
        // getTabAt returns null for an index past the last tab. The resulting NullPointerException
        // is caught, so that tab simply keeps its default view.
        try
        {
            tabLayout.getTabAt(0).setCustomView(tabView);
        }
        catch (NullPointerException npex) {}

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(getResources().getString(R.string.dialpad_tab_name));
        }

        // Tabs 1 to 4 start with their plain icons. Their text colour here comes from the
        // custom_tab layout, and the tab listener in onCreate changes it on selection.
        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getResources().getString(R.string.call_log_tab_name));
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_diallist, 0, 0);
        try
        {
            tabLayout.getTabAt(1).setCustomView(tabView);
        }
        catch (NullPointerException npex) {}

        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getResources().getString(R.string.organization_tab_name));
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_organization, 0, 0);
        try
        {
            tabLayout.getTabAt(2).setCustomView(tabView);
        }
        catch (NullPointerException npex) {}

        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getResources().getString(R.string.addressbook_tab_name));
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_addressbook, 0, 0);
        try
        {
            tabLayout.getTabAt(3).setCustomView(tabView);
        }
        catch (NullPointerException npex) {}

        tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getResources().getString(R.string.setting_tab_name));
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_setting, 0, 0);
        try
        {
            tabLayout.getTabAt(4).setCustomView(tabView);
        }
        catch (NullPointerException npex) {}
    }

    /**
     * Refreshes the local contact table from the device contacts provider while a cached list is
     * already on screen. It does not touch loading or the progress count, so searches are not
     * deferred while it runs.
     */
    private static class ContactLoadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<MainTabActivity> activityReference;

        // only retain a weak reference to the activity
        ContactLoadTask(MainTabActivity activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            ContactModel contact;
            int i;
            Cursor contactCursor;
            Cursor dataCursor;
            // The activity may already be gone when the background work starts. In that case
            // nothing is read or written.
            MainTabActivity activity = activityReference.get();

            if (activity == null)
                return null;

            Uri cUri = ContactsContract.Contacts.CONTENT_URI;
            String select = null;
            // Only the contact id is fetched here. Name, number and photo are read per contact
            // through a second query on that contact's data rows.
            String[] projection = {"_id"};

            // The provider's sort only sets the order in which rows are written. The cached list
            // is ordered later by queryContacts on NAME.
            String sort = "display_name COLLATE LOCALIZED ASC";

            contactCursor = activity.getContentResolver().query(cUri, projection, select, null, sort);

            if (contactCursor == null)
            {
                return null;
            }

            // The cursor starts on row 0. Every loop path, including the skip and the exception
            // handler, advances it exactly once, so the cursor row stays in step with the counter
            // i.
            contactCursor.moveToFirst();

            if (contactCursor.getCount() > 0)
            {
                Logger.logError("saveBulkData() >>>>>>>>>>>>>>>>>>>>");
                long firstTime = System.nanoTime();

                // All writes share one thread connection and a savepoint so they are committed
                // together after the loop. If the DAO is missing or setup throws, dbCon stays null
                // and the commit step is skipped.
                DatabaseConnection dbCon = null;
                Dao<ContactModel, ?> contactDao = DaoProvider.getDao(ContactModel.class);
                Savepoint savePoint = null;
                try
                {
                    if (contactDao != null)
                    {
                        dbCon = contactDao.startThreadConnection();
                        savePoint = dbCon.setSavePoint(null);
                    }
                }
                catch (SQLException sqlex) {}

                for (i = 0; i < contactCursor.getCount(); i++)
                {
                    try
                    {
                        // Integer.parseInt on a non-numeric id throws NumberFormatException. The
                        // catch below logs it and moves on to the next contact.
                        String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));

                        Uri dUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(id));

                        // Builds the contact's data directory URI (contacts/<id>/data). Each row
                        // under it holds one piece of contact data, tagged by MIMETYPE.
                        Uri dataUri = Uri.withAppendedPath(dUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                        String columns[] = {ContactsContract.Contacts.Data._ID,
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Contactables.PHOTO_URI,
                                ContactsContract.CommonDataKinds.Contactables.DATA1,
                                ContactsContract.Contacts.Data.DATA2};

                        dataCursor = activity.getContentResolver().query(dataUri, columns, null, null, null);

                        if (dataCursor == null)
                        {
                            contactCursor.moveToNext();
                            continue;
                        }

                        // One model is built per contact. Later rows of the same kind overwrite
                        // earlier ones, so a contact with two phone rows keeps the number read
                        // last.
                        contact = new ContactModel();

                        while (dataCursor.moveToNext())
                        {
                            if (!dataCursor.isNull(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)))
                            {
                                String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                                // For a structured-name row, DATA1 holds the display name. The
                                // initial is computed only when that name is not empty.
                                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                                {
                                    contact.setNAME(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                                    if (StringUtils.isNotEmpty(contact.getNAME()))
                                        contact.setINITIAL(ChosungUtil.getInitial(contact.getNAME()));
                                }
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                                {
                                    // For a phone row, DATA1 holds the number, which is normalized
                                    // before being stored. The photo URI is taken from the same
                                    // row.
                                    contact.setNUMBER(StringUtils.normalizePhoneNumber(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1))));
                                    String imgUri = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_URI));

                                    if (imgUri != null)
                                    {
                                        contact.setPROFILE_IMAGE_URI(Uri.parse(imgUri));
                                    }
                                }
                            }
                        }
                        dataCursor.close();

                        // Contacts with no phone number are never stored, so every row in the
                        // table has a non-empty NUMBER.
                        if (StringUtils.isNotEmpty(contact.getNUMBER()))
                        {
                            // A leading country code 82 becomes a leading 0. For example,
                            // "821012345678" becomes "0" plus "1012345678", which gives
                            // "01012345678".
                            if (contact.getNUMBER().startsWith("82"))
                            {
                                contact.setNUMBER("0" + contact.getNUMBER().substring(2));
                            }

                            // A contact without a name gets the unknown_name string and its
                            // initial. This way every stored row also has a non-empty NAME.
                            if (StringUtils.isEmpty(contact.getNAME()))
                            {
                                contact.setNAME(activity.getResources().getString(R.string.unknown_name));
                                contact.setINITIAL(ChosungUtil.getInitial(contact.getNAME()));
                            }

                            // createOrUpdate inserts a new row or updates an existing one, keyed
                            // by the model's id field. That lets repeated loads refresh rows
                            // instead of failing on duplicates.
                            contact.setCONTACT_SEQ(Integer.parseInt(id));

                            if (contactDao != null)
                                contactDao.createOrUpdate(contact);
                        }
                        contactCursor.moveToNext();
                    }
                    catch (Exception exception)
                    {
                        // A failure on one contact is only logged, and the loop moves on to the
                        // next contact.
                        exception.printStackTrace();
                        contactCursor.moveToNext();
                    }
                }

                // Commits the savepoint and then releases the thread connection. Failures here are
                // only printed, and rows already written may not be committed.
                if (dbCon != null)
                {
                    try
                    {
                        dbCon.commit(savePoint);
                        contactDao.endThreadConnection(dbCon);
                    }
                    catch (SQLException | NullPointerException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                long endTime = System.nanoTime();
                long totalTime = endTime - firstTime;
                // Nanoseconds are converted to seconds for the log. For example, 2,500,000,000 ns
                // × 1e-09 gives 2.5 sec.
                double totalTimeInSeconds = totalTime * 1e-09;
                Logger.logError("Total time to insert room info data : " + Double.toString(totalTimeInSeconds) + " sec");

            }

            contactCursor.close();

            return null;
        }

        /**
         * Runs on the main thread. It replaces the cache with a fresh, NAME-ordered read of the
         * table, using an empty list when the table has no rows.
         */
        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);

            // get a reference to the activity if it is still there
            MainTabActivity activity = activityReference.get();
            if (activity == null)
                return;

            contacts = queryContacts();

            if (contacts == null)
                contacts = new ArrayList<>();

            Logger.logError("getContactsData : " + contacts.size());

            // The full list is pushed only when no search text is pending, so a visible filter
            // result is not replaced by the whole list.
            if (StringUtils.isEmpty(pendingSearch) && contactListFragment != null)
                contactListFragment.setContacts(contacts);
        }

    }

    /**
     * Fills the empty contact table from the device, using the same steps as ContactLoadTask, but
     * as a blocking first load. It raises loading and the progress count, defers searches, and
     * replays the last deferred query when it finishes.
     */
    private static class ContactReloadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<MainTabActivity> activityReference;

        // only retain a weak reference to the activity
        ContactReloadTask(MainTabActivity activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            ContactModel contact;
            int i;
            Cursor contactCursor;
            Cursor dataCursor;
            MainTabActivity activity = activityReference.get();

            if (activity == null)
                return null;

            Uri cUri = ContactsContract.Contacts.CONTENT_URI;
            String select = null;
            String[] projection = {"_id"};

            String sort = "display_name COLLATE LOCALIZED ASC";

            contactCursor = activity.getContentResolver().query(cUri, projection, select, null, sort);

            if (contactCursor == null)
            {
                return null;
            }

            // Same cursor walk as ContactLoadTask: the cursor is advanced exactly once on every
            // path, including a skipped contact and an exception.
            contactCursor.moveToFirst();

            if (contactCursor.getCount() > 0)
            {
                Logger.logError("saveBulkData() >>>>>>>>>>>>>>>>>>>>");
                long firstTime = System.nanoTime();

                DatabaseConnection dbCon = null;
                Dao<ContactModel, ?> contactDao = DaoProvider.getDao(ContactModel.class);
                Savepoint savePoint = null;
                try
                {
                    if (contactDao != null)
                    {
                        dbCon = contactDao.startThreadConnection();
                        savePoint = dbCon.setSavePoint(null);
                    }
                }
                catch (SQLException sqlex) {}

                for (i = 0; i < contactCursor.getCount(); i++)
                {
                    try
                    {
                        String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));

                        Uri dUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(id));

                        Uri dataUri = Uri.withAppendedPath(dUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                        String columns[] = {ContactsContract.Contacts.Data._ID,
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Contactables.PHOTO_URI,
                                ContactsContract.CommonDataKinds.Contactables.DATA1,
                                ContactsContract.Contacts.Data.DATA2};

                        dataCursor = activity.getContentResolver().query(dataUri, columns, null, null, null);

                        if (dataCursor == null)
                        {
                            contactCursor.moveToNext();
                            continue;
                        }

                        contact = new ContactModel();

                        while (dataCursor.moveToNext())
                        {
                            if (!dataCursor.isNull(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)))
                            {
                                String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                                {
                                    contact.setNAME(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                                    if (StringUtils.isNotEmpty(contact.getNAME()))
                                        contact.setINITIAL(ChosungUtil.getInitial(contact.getNAME()));
                                }
                                else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                                {
                                    contact.setNUMBER(StringUtils.normalizePhoneNumber(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1))));
                                    String imgUri = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_URI));

                                    if (imgUri != null)
                                    {
                                        contact.setPROFILE_IMAGE_URI(Uri.parse(imgUri));
                                    }
                                }
                            }
                        }
                        dataCursor.close();

                        // Only contacts with a number are stored. The 82-to-0 prefix rewrite and
                        // the unknown_name fallback match ContactLoadTask.
                        if (StringUtils.isNotEmpty(contact.getNUMBER()))
                        {
                            if (contact.getNUMBER().startsWith("82"))
                            {
                                contact.setNUMBER("0" + contact.getNUMBER().substring(2));
                            }

                            if (StringUtils.isEmpty(contact.getNAME()))
                            {
                                contact.setNAME(activity.getResources().getString(R.string.unknown_name));
                                contact.setINITIAL(ChosungUtil.getInitial(contact.getNAME()));
                            }

                            contact.setCONTACT_SEQ(Integer.parseInt(id));

                            if (contactDao != null)
                                contactDao.createOrUpdate(contact);
                        }
                        contactCursor.moveToNext();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                        contactCursor.moveToNext();
                    }
                }

                if (dbCon != null)
                {
                    try
                    {
                        dbCon.commit(savePoint);
                        contactDao.endThreadConnection(dbCon);
                    }
                    catch (SQLException | NullPointerException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                long endTime = System.nanoTime();
                long totalTime = endTime - firstTime;
                double totalTimeInSeconds = totalTime * 1e-09;

                Logger.logError("Total time to insert room info data : " + Double.toString(totalTimeInSeconds) + " sec");

            }

            contactCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);

            // turn off loading process
            loading = false;
            // loading is cleared and the progress count lowered before the activity check. This
            // keeps the counter balanced with onPreExecute even when the activity is gone.
            updateProgress(false);

            // get a reference to the activity if it is still there
            MainTabActivity activity = activityReference.get();
            if (activity == null)
                return;

            contacts = queryContacts();
            // Using an empty list rather than null makes the call below take the cached path.
            // Without it, a device with no contacts would start another reload.
            if (contacts == null)
                contacts = new ArrayList<>();

            Logger.logError("getContactsData : " + contacts.size());
            // Replays the newest query parked during the reload, or the one that started it. A
            // parked empty query shows the whole list.
            searchContacts(pendingSearch, pendingNumeric);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set on the main thread before doInBackground starts. From this point, searchContacts
            // only records queries.
            loading = true;
            updateProgress(true);
        }
    }

    /**
     * Matches one query against a snapshot of the cached contacts in the background. It then
     * delivers the matches to the dial pad fragment for numeric searches, or to the contact
     * fragment otherwise.
     */
    private static class ContactFilterTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<MainTabActivity> activityReference;

        private final String query;
        private ArrayList<ContactModel> contactsSource;
        private ArrayList<ContactModel> matchedContacts;

        private final boolean numberSearch;

        // only retain a weak reference to the activity
        ContactFilterTask(MainTabActivity activity, String query, ArrayList<ContactModel> contacts, boolean numberSearch)
        {
            activityReference = new WeakReference<>(activity);
            this.query = query;

            // The contact list is copied into the task's own list, so the filter reads the entries
            // as they were when the task was created.
            if (contactsSource == null)
                contactsSource = new ArrayList<>();
            else
                contactsSource.clear();
            contactsSource.addAll(contacts);

            if (matchedContacts == null)
                matchedContacts = new ArrayList<>();
            else
                matchedContacts.clear();

            this.numberSearch = numberSearch;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {

            // Numeric search is a plain substring test on the stored number. For example, "1234"
            // matches "01012345678".
            if (numberSearch)
            {
                for (ContactModel contact : contactsSource)
                {
                    if (contact.getNUMBER().contains(query))
                        matchedContacts.add(contact);
                }
            }
            else
            {
                // When ChosungUtil.getInitial leaves the query unchanged, the query is treated as
                // initials. It is then matched against each INITIAL case-insensitively, with a
                // fallback to a number substring test. Any other query is matched as a
                // case-insensitive substring of NAME.
                boolean initialsOnly = ChosungUtil.getInitial(query).equals(query);
                for (ContactModel contact : contactsSource)
                {
                    if (initialsOnly)
                    {
                        if (contact.getINITIAL().toLowerCase().contains(query.toLowerCase()))
                            matchedContacts.add(contact);
                        else if (contact.getNUMBER().contains(query))
                        {
                            matchedContacts.add(contact);
                        }
                    }
                    else
                    {
                        if (contact.getNAME().toLowerCase().contains(query.toLowerCase()))
                            matchedContacts.add(contact);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);

            // The progress count is lowered before the activity check, balancing onPreExecute even
            // if the activity has been collected.
            updateProgress(false);
            // get a reference to the activity if it is still there
            MainTabActivity activity = activityReference.get();
            if (activity == null) return;

            // The fragment is chosen by the task's mode rather than by which tab is visible. A
            // null fragment silently drops the result.
            if (numberSearch)
            {
                if (searchResultFragment != null)
                    searchResultFragment.setResults(matchedContacts);
            }
            else
            {
                if (contactListFragment != null)
                    contactListFragment.setContacts(matchedContacts);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            updateProgress(true);
        }
    }

    /**
     * Returns the login model held by the application object. If application is unset, which only
     * happens before onCreate assigns it, it relaunches the app's launch intent, finishes this
     * activity and returns null, so callers must handle null.
     */
    public LoginModel getLoginModel()
    {
        if (application == null)
        {
            PackageManager packageManager = getPackageManager();
            Intent intent;
            String pkgName = getPackageName();
            try
            {
                intent = packageManager.getLaunchIntentForPackage(pkgName);
                // With no launch intent, the exception only skips the relaunch. finish() below
                // still runs.
                if (intent == null)
                    throw new PackageManager.NameNotFoundException();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
            finish();
            return null;
        }
        else
            return application.getLoginModel();
    }

    /**
     * Delegates the lookup to the organization fragment. It returns null while that fragment has
     * not been attached.
     */
    public OrganizationModel getOrganization(int selectPos)
    {
        if (organizationFragment != null)
            return organizationFragment.findUser(selectPos);
        else
            return null;
    }

    /**
     * Relies on onCreate having set application before it is called.
     */
    public void storeOrganization(OrganizationModel organization)
    {
        application.setOrganizationModel(organization);
    }

    /**
     * Fills the popup with the member's name, grade, line number and mobile number, and shows it.
     * Each number row is shown only when that number is non-empty, and its call button closes the
     * popup before opening CallWaitActivity with that number.
     */
    public void showCallPopup(OrganizationModel user)
    {
        if (StringUtils.isNotEmpty(user.getUSER_NAME()))
        {
            ((TextView) findViewById(R.id.call_popup_name)).setText(user.getUSER_NAME());
        }
        if (StringUtils.isNotEmpty(user.getGRADE()))
        {
            ((TextView) findViewById(R.id.call_popup_grade)).setText(user.getGRADE());
        }

        final String lineNumber = user.getLINE_NUMBER();
        if (StringUtils.isNotEmpty(lineNumber))
        {
            ((TextView) findViewById(R.id.line_number)).setText(lineNumber);
            findViewById(R.id.call_popup_line_number_layout).setVisibility(View.VISIBLE);
            // setOnClickListener replaces any listener left by an earlier popup, so each button
            // always dials the number of the member shown now.
            findViewById(R.id.call_popup_line_number_call_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    callPopupLayout.setVisibility(View.GONE);
                    resetActionBar();
                    Intent intent = new Intent(MainTabActivity.this, CallWaitActivity.class);
                    // CallWaitActivity reads the number to dial from the "extra_phone_number"
                    // extra.
                    intent.putExtra("extra_phone_number", lineNumber);
                    startActivity(intent);
                }
            });
        }
        else
        {
            findViewById(R.id.call_popup_line_number_layout).setVisibility(View.GONE);
        }

        final String hpNumber = user.getHP_NUMBER();
        if (StringUtils.isNotEmpty(hpNumber))
        {
            ((TextView) findViewById(R.id.hp_number)).setText(hpNumber);
            findViewById(R.id.call_popup_hp_number_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.call_popup_hp_number_call_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    callPopupLayout.setVisibility(View.GONE);
                    resetActionBar();
                    Intent intent = new Intent(MainTabActivity.this, CallWaitActivity.class);
                    intent.putExtra("extra_phone_number", hpNumber);
                    startActivity(intent);
                }
            });
        }
        else
        {
            findViewById(R.id.call_popup_hp_number_layout).setVisibility(View.GONE);
        }

        callPopupLayout.setVisibility(View.VISIBLE);

        if (getSupportActionBar() != null)
        {
            // The bar is darkened while the popup is up. The current title is saved before it is
            // blanked so resetActionBar can put it back.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xCC000000));
            savedTitle = getSupportActionBar().getTitle();
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Shows the overlay while the count is at least 1. Every caller here runs on the main thread
     * (task onPreExecute or onPostExecute, or a back press), so the count is not updated from two
     * threads.
     */
    public static void updateProgress(boolean plus)
    {
        if (plus)
            loadingCount++;
        else if (loadingCount > 0)
            loadingCount--;

        // Any value below 1 hides the overlay; the count never goes below 0.
        if (loadingCount < 1)
            progressLayout.setVisibility(View.GONE);
        else
            progressLayout.setVisibility(View.VISIBLE);
    }


    // Back button으로 Activity가 종료되는 경우를 처리하기 위함
    @Override
    public void onBackPressed()
    {
        // Back first closes the call popup if it is showing. Only otherwise does it clear the
        // progress overlay and count toward exiting.
        if (callPopupLayout.isShown())
        {
            callPopupLayout.setVisibility(View.GONE);
            resetActionBar();
        }
        else
        {
            // The count ends at 0 after this call, and the overlay is hidden.
            loadingCount = 0;
            updateProgress(false);

            resetActionBar();
            // 2초 안에 다시 누르면 종료
            long currentTime = System.currentTimeMillis();
            // Two presses at most 2000 ms apart finish the activity. For example, presses at 0 ms
            // and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast. The time is
            // updated and the toast shown in both cases.
            if (currentTime - lastBackPressTime <= 2000)
            {
                finish();
            }
            lastBackPressTime = currentTime;
            ToastUtils.showToast(R.string.app_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else so that static searches triggered by fragments always have an
        // activity to pass to their tasks.
        instance = this;

        application = (CubeCallLiteApplication) getApplicationContext();

        // The static count can outlive an earlier instance of this activity, so it is reset along
        // with the new overlay view.
        loadingCount = 0;

        setContentView(R.layout.activity_main_tab);

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // With five pages, a limit of 4 keeps every page's fragment alive. The references kept in
        // onAttachFragment therefore keep pointing at live fragments.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = findViewById(R.id.tabs);
        // Deferred until the tab layout is attached. setupWithViewPager rebuilds the tabs from the
        // adapter, so setupTabs must run after it inside this runnable, or its custom views would
        // be discarded.
        tabLayout.post(new Runnable()
        {

            @Override
            public void run()
            {
                tabLayout.setupWithViewPager(viewPager);
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                // A selected tab gets its pressed "_p" icon, blue text and its label as the action
                // bar title. An unselected tab gets back its plain icon and grey #555555 text.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {
                        View tabView = null;
                        switch (tab.getPosition())
                        {
                            case 0:
                                try
                                {
                                    tabView = tabLayout.getTabAt(0).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_dial_p, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#00aeec"));
                                    if (getSupportActionBar() != null)
                                    {
                                        getSupportActionBar().setTitle(getResources().getString(R.string.dialpad_tab_name));
                                    }
                                }
                                break;
                            case 1:
                                try
                                {
                                    tabView = tabLayout.getTabAt(1).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_diallist_p, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#00aeec"));
                                    if (getSupportActionBar() != null)
                                    {
                                        getSupportActionBar().setTitle(getResources().getString(R.string.call_log_tab_name));
                                    }
                                }
                                break;
                            case 2:
                                try
                                {
                                    tabView = tabLayout.getTabAt(2).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_organization_p, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#00aeec"));
                                    if (getSupportActionBar() != null)
                                    {
                                        getSupportActionBar().setTitle(getResources().getString(R.string.organization_tab_name));
                                    }
                                }
                                break;
                            case 3:
                                try
                                {
                                    tabView = tabLayout.getTabAt(3).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_addressbook_p, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#00aeec"));
                                    if (getSupportActionBar() != null)
                                    {
                                        getSupportActionBar().setTitle(getResources().getString(R.string.addressbook_tab_name));
                                    }
                                }
                                break;
                            case 4:
                                try
                                {
                                    tabView = tabLayout.getTabAt(4).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_setting_p, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#00aeec"));
                                    if (getSupportActionBar() != null)
                                    {
                                        getSupportActionBar().setTitle(getResources().getString(R.string.setting_tab_name));
                                    }
                                }
                                break;
                        }
                    }

                    // Mirrors onTabSelected for each position, but leaves the action bar title
                    // alone, since the newly selected tab sets it.
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {
                        View tabView = null;
                        switch (tab.getPosition())
                        {
                            case 0:
                                try
                                {
                                    tabView = tabLayout.getTabAt(0).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_dial, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#555555"));
                                }
                                break;
                            case 1:
                                try
                                {
                                    tabView = tabLayout.getTabAt(1).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_diallist, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#555555"));
                                }
                                break;
                            case 2:
                                try
                                {
                                    tabView = tabLayout.getTabAt(2).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_organization, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#555555"));
                                }
                                break;
                            case 3:
                                try
                                {
                                    tabView = tabLayout.getTabAt(3).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_addressbook, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#555555"));
                                }
                                break;
                            case 4:
                                try
                                {
                                    tabView = tabLayout.getTabAt(4).getCustomView();
                                }
                                catch (NullPointerException npex)
                                {
                                    // skip
                                }
                                if (tabView != null)
                                {
                                    TextView tabText = tabView.findViewById(R.id.tab);
                                    tabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_icon_setting, 0, 0);
                                    tabText.setTextColor(Color.parseColor("#555555"));
                                }
                                break;
                        }
                    }

                    // Tapping the current tab again does nothing.
                    @Override
                    public void onTabReselected(TabLayout.Tab tab)
                    {

                    }
                });
                setupTabs();
            }
        });


        callPopupLayout = findViewById(R.id.call_popup_layout);
        // background Touch event 무시처리
        callPopupLayout.setVisibility(View.GONE);
        // Returning true consumes every touch on the popup, so the views behind it cannot be
        // pressed while it is open.
        callPopupLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        progressLayout = findViewById(R.id.progress_circular_layout);
        progressLayout.setVisibility(View.GONE);
        // Consumes touches in the same way, which blocks input to the tabs while a reload or
        // filter is running.
        progressLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // 닫기버튼 처리 Listener
        findViewById(R.id.call_popup_close_button_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same teardown as a back press while the popup is open.
                callPopupLayout.setVisibility(View.GONE);
                resetActionBar();
            }
        });

    }

    /**
     * Records each attached fragment by its type. The static contact and dial pad references are
     * what searchContacts and the tasks deliver results to, and they stay null until those
     * fragments attach.
     */
    @Override
    public void onAttachFragment(@NotNull Fragment fragment)
    {
        super.onAttachFragment(fragment);

        if (fragment instanceof CallLogFragment)
        {
            callLogFragment = (CallLogFragment) fragment;
        }
        else if (fragment instanceof OrganizationFragment)
        {
            organizationFragment = (OrganizationFragment) fragment;
        }
        else if (fragment instanceof ContactFragment)
        {
            contactListFragment = (ContactFragment) fragment;
        }
        else if (fragment instanceof DialpadFragment)
        {
            searchResultFragment = (DialpadFragment) fragment;
        }
    }
}
