/*
 * Shows a filterable call history list in a RecyclerView with four tabs. Each resume or tab click
 * calls refresh, which queues CallLogFetchTask to POST the tab's type filter with the login's
 * bearer token. The JSON "data" array then goes to CallLogParseTask, which rebuilds the shared
 * callLogs field and, except on the third tab, merges short-number entries from the device call
 * log before the adapter is created or updated on the main thread. Tapping a row's photo opens a
 * profile, from the host activity's cached data or from a user fetch, and the call button starts
 * CallWaitActivity with the row's other-party number. The tab listener and background tasks share
 * tabIndex, callLogs and userList.
 */
package app.calllog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.comparator.CallLogComparator;
import app.state.AppState;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.ProfileViewActivity;
import kr.or.zalsalin.cubecalllite.manager.WrapLinearLayoutManager;
import kr.or.zalsalin.cubecalllite.model.CallLogModel;
import kr.or.zalsalin.cubecalllite.model.LoginModel;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;
import util.Logger;
import util.StringUtils;
import util.TimeFormatter;
import util.ToastUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods check that the host is MainTabActivity and return if it is not, and login is only
 * set for that host, so the fragment is meant to live inside it.
 */
public class CallLogFragment extends Fragment {
    private View rootView;
    /**
     * Host context captured in onActivityCreated and used only to build the layout manager.
     */
    private Context activity;
    private RecyclerView recyclerView;
    private CallLogAdapter adapter;
    private WrapLinearLayoutManager layoutManager;
    /**
     * Glide request manager bound to this fragment's lifecycle; the adapter loads profile photos
     * through it.
     */
    public RequestManager imageLoader;
    /**
     * Selected tab, 0 to 3 for menu1 to menu4; it picks the server "type" filter and decides
     * whether and how device call log rows are merged.
     */
    private int tabIndex;
    /**
     * callLogs stays null until the first parse task replaces it, and each later parse replaces it
     * again; userList holds the rows of the last tab-0 fetch and is used to name device call log
     * entries.
     */
    private ArrayList<CallLogModel> callLogs, userList = new ArrayList<>();
    /**
     * Supplies the user's own line number and the access token for every request; set in onAttach.
     */
    private LoginModel login;

    /**
     * Runs on the parse task's background thread after callLogs has been replaced, so it appends
     * to the fresh list. It reads the system call log newest first, keeps incoming and missed
     * calls from short numbers, turns each into a CallLogModel and re-sorts the merged list.
     */
    private void loadDeviceCallLogs() {
        if (getActivity() == null) {
            return;
        }
        // Without READ_CALL_LOG permission nothing is added, and the list shows server rows only.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Cursor managedCursor = getActivity().getBaseContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        if (managedCursor == null) {
            return;
        }
        int count = managedCursor.getCount();
        // An empty cursor is closed here because the normal close at the end is never reached on
        // this path.
        if (count <= 0) {
            managedCursor.close();
            return;
        }
        boolean hasItem = false;
        while (managedCursor.moveToNext()) {
            int type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
            // incoming and missed calls only
            if (type != CallLog.Calls.INCOMING_TYPE && type != CallLog.Calls.MISSED_TYPE) {
                continue;
            }
            String number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
            // Keeps only 4-digit numbers, or 5-digit numbers starting with 0: "1234" and "01234"
            // pass, "12345" and "123" are skipped.
            if (number.length() != 4 && (number.length() != 5 || !number.startsWith("0"))) {
                continue;
            }
            CallLogModel item = new CallLogModel();
            item.TYPE = "I";
            item.CDR_SEQ = -1;
            // DATE holds epoch milliseconds; the same value feeds the sortable timestamp and the
            // display string.
            item.START_TIMESTAMP = Long.parseLong(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE)));
            item.START_DATE = TimeFormatter.formatTimestamp(Long.parseLong(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE))));
            // Both forms map to one key, so "1234" and "01234" each become "#1234"; that is the
            // form matched against the DST_NUMBER of server rows in userList below.
            if (number.length() == 4) {
                item.SRC_NUMBER = "#" + number;
            } else {
                item.SRC_NUMBER = "#" + number.substring(1);
            }
            // Device entries are calls into this user's line, so DST is the own line; the adapter
            // then sees DST equal to the login line and shows SRC as the number.
            item.DST_NUMBER = login.getLINE_NUMBER();
            // The adapter shows the send icon only when both statuses are ANSWER, so missed calls
            // get the fail icon.
            if (type == CallLog.Calls.INCOMING_TYPE) {
                item.DST_STATUS = AppState.CallStatus.ANSWER.name();
            } else {
                item.DST_STATUS = AppState.CallStatus.NOANSWER.name();
            }
            item.DURATION = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
            item.BILLSEC = 0.0f;
            item.SRC_STATUS = AppState.CallStatus.ANSWER.name();
            if (type == CallLog.Calls.INCOMING_TYPE) {
                item.DST_STATUS = AppState.CallStatus.ANSWER.name();
            } else {
                item.DST_STATUS = AppState.CallStatus.NOANSWER.name();
            }
            // set  user info
            item.USER_SEQ = -1;
            // Linear scan; the first server row whose DST_NUMBER equals the "#"-prefixed number
            // lends its name, grade, department and photo, and with no match those fields stay
            // unset and the row shows as unknown.
            for (CallLogModel tmp : userList) {
                if (tmp.DST_NUMBER.equals(item.SRC_NUMBER)) {
                    item.USER_NAME = tmp.USER_NAME;
                    item.GRADE = tmp.GRADE;
                    item.DEPT_NAME = tmp.DEPT_NAME;
                    item.IMAGE_FILE = tmp.IMAGE_FILE;
                    break;
                }
            }
            // Tab 1 keeps only missed device calls, while tabs 0 and 3 keep both kinds; tab 2
            // never reaches this method.
            if (tabIndex == 1 && type == CallLog.Calls.INCOMING_TYPE) {
                continue;
            }
            callLogs.add(item);
            hasItem = true;
        }
        // Sorting only when a device row was added leaves pure server results in response order.
        if (hasItem) {
            Collections.sort(callLogs, new CallLogComparator());
        }
        managedCursor.close();
    }

    /**
     * Created with an empty argument bundle; the fragment reads no arguments.
     */
    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * A cached OrganizationModel from MainTabActivity is stored as the current one and its profile
     * opened at once; only on a cache miss does UserInfoFetchTask fetch the user and open the
     * profile itself.
     */
    private void openUserProfile(int user_seq) {
        if (getActivity() == null || !(getActivity() instanceof MainTabActivity)) {
            return;
        }
        OrganizationModel user = ((MainTabActivity) getActivity()).getOrganization(user_seq);
        if (user != null) {
            ((MainTabActivity) getActivity()).storeOrganization(user);
            startActivity(new Intent(getActivity(), ProfileViewActivity.class));
            return;
        }
        UserInfoFetchTask task = new UserInfoFetchTask((MainTabActivity) getActivity());
        // The serial executor runs queued tasks one at a time in submit order, sharing the queue
        // with the fetch and parse tasks.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, user_seq);
    }

    /**
     * Drives the host's static progress indicator, and only while hosted in MainTabActivity.
     */
    private void setLoading(boolean visible) {
        if (getActivity() == null || !(getActivity() instanceof MainTabActivity)) {
            return;
        }
        MainTabActivity.updateProgress(visible);
    }

    /**
     * Runs after onCreateView, so recyclerView is already bound when the layout manager and
     * animator are set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        layoutManager = new WrapLinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Host activities other than MainTabActivity leave login null, while the fetch tasks and the
     * adapter read it.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof MainTabActivity) {
                login = ((MainTabActivity) activity).getLoginModel();
            }
        }
    }

    /**
     * Resetting tabIndex to 0 matches the first tab highlighted in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = Glide.with(this);
        tabIndex = 0;
    }

    /**
     * All four tabs share tabClickListener, which tells them apart by view id.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        rootView.findViewById(R.id.menu1_tab).setOnClickListener(tabClickListener);
        rootView.findViewById(R.id.menu2_tab).setOnClickListener(tabClickListener);
        rootView.findViewById(R.id.menu3_tab).setOnClickListener(tabClickListener);
        rootView.findViewById(R.id.menu4_tab).setOnClickListener(tabClickListener);
        // 기본 텝 세팅
        rootView.findViewById(R.id.menu1_line).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.menu1_text)).setTextColor(Color.parseColor("#6f6e6f"));
        return rootView;
    }

    /**
     * The list is reloaded from the server every time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Each call queues a new fetch, and that fetch queues its own parse, so several quick
     * refreshes run in order and the last parse to finish sets the list.
     */
    public void refresh() {
        // start asynccall
        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
            CallLogFetchTask task = new CallLogFetchTask((MainTabActivity) getActivity());
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Stores the chosen tab index, gives its label the selected text color and its underline
     * VISIBLE, sets the other three to the unselected color and GONE, then reloads.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.menu1_tab:
                    tabIndex = 0;
                    ((TextView) rootView.findViewById(R.id.menu1_text)).setTextColor(Color.parseColor("#6f6e6f"));
                    ((TextView) rootView.findViewById(R.id.menu2_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu3_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu4_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    rootView.findViewById(R.id.menu1_line).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.menu2_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu3_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu4_line).setVisibility(View.GONE);
                    break;
                case R.id.menu2_tab:
                    tabIndex = 1;
                    ((TextView) rootView.findViewById(R.id.menu1_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu2_text)).setTextColor(Color.parseColor("#6f6e6f"));
                    ((TextView) rootView.findViewById(R.id.menu3_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu4_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    rootView.findViewById(R.id.menu1_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu2_line).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.menu3_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu4_line).setVisibility(View.GONE);
                    break;
                case R.id.menu3_tab:
                    tabIndex = 2;
                    ((TextView) rootView.findViewById(R.id.menu1_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu2_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu3_text)).setTextColor(Color.parseColor("#6f6e6f"));
                    ((TextView) rootView.findViewById(R.id.menu4_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    rootView.findViewById(R.id.menu1_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu2_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu3_line).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.menu4_line).setVisibility(View.GONE);
                    break;
                case R.id.menu4_tab:
                    tabIndex = 3;
                    ((TextView) rootView.findViewById(R.id.menu1_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu2_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu3_text)).setTextColor(Color.parseColor("#a2a2a2"));
                    ((TextView) rootView.findViewById(R.id.menu4_text)).setTextColor(Color.parseColor("#6f6e6f"));
                    rootView.findViewById(R.id.menu1_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu2_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu3_line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu4_line).setVisibility(View.VISIBLE);
                    break;
            }
            // The fetch reads tabIndex when it runs, so it uses the tab just chosen.
            refresh();
        }
    };

    /**
     * Caches the child views of one item_call_log_list row so binding avoids repeated lookups.
     */
    private static class CallLogViewHolder extends RecyclerView.ViewHolder {
        private ImageView stateIcon;
        private ImageView profileImage;
        private TextView userName;
        private TextView gradeName;
        private TextView callNumber;
        private TextView deptName;
        private TextView callDate;
        private Button callButton;

        private CallLogViewHolder(View view) {
            super(view);
            this.stateIcon = view.findViewById(R.id.call_state_icon);
            this.profileImage = view.findViewById(R.id.user_profile);
            this.userName = view.findViewById(R.id.user_name);
            this.gradeName = view.findViewById(R.id.grade_name);
            this.callNumber = view.findViewById(R.id.call_number);
            this.deptName = view.findViewById(R.id.dept_name);
            this.callDate = view.findViewById(R.id.call_date);
            this.callButton = view.findViewById(R.id.calling_button);
        }
    }

    /**
     * Keeps a reference to the list it is given rather than a copy; setCallLogs swaps that
     * reference and redraws every row.
     */
    private class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
        Context context;
        private ArrayList<CallLogModel> callLogs;

        CallLogAdapter(ArrayList<CallLogModel> callLogs) {
            this.callLogs = callLogs;
        }

        @Override
        public void onBindViewHolder(@NotNull CallLogViewHolder holder, int position) {
            // position comes from RecyclerView and stays below getItemCount, so get does not go
            // out of range.
            final CallLogModel item = this.callLogs.get(position);
            // set profile photo
            String fileUrl = item.IMAGE_FILE;
            // Only strings starting with "http" go to Glide, which caches the decoded resource on
            // disk, center-crops it and shows the placeholder while loading; anything else sets
            // the placeholder directly, which also clears a photo left over in a recycled view.
            if (StringUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")) {
                RequestOptions photoOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                photoOptions = photoOptions.centerCrop();
                photoOptions = photoOptions.placeholder(R.drawable.img_nophoto_list);
                imageLoader.load(fileUrl).apply(photoOptions).into(holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_nophoto_list);
            }
            // set_click listener
            final int userSeq = item.USER_SEQ;
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserProfile(userSeq);
                }
            });

            // set call status image
            if (item.SRC_STATUS.equals(AppState.CallStatus.ANSWER.name()) && item.DST_STATUS.equals(AppState.CallStatus.ANSWER.name())) {
                // Server rows take both statuses from the same dial_status prefix, so for them the
                // icon depends on that one value being ANSWER.
                holder.stateIcon.setBackgroundResource(R.drawable.icon_send);
            } else {
                holder.stateIcon.setBackgroundResource(R.drawable.icon_fail);
            }
            // When DST is the user's own line the call came in, so the caller is shown; otherwise
            // the callee. With own line "100", src "#1234" and dst "100", the row shows "#1234".
            final String number = login.getLINE_NUMBER().equals(item.DST_NUMBER) ? item.SRC_NUMBER : item.DST_NUMBER;
            // Device rows with no userList match and server rows with an empty name show the
            // unknown-number label.
            if (StringUtils.isEmpty(item.USER_NAME)) {
                holder.userName.setText(R.string.unknown_number);
            } else {
                holder.userName.setText(item.USER_NAME);
            }
            holder.gradeName.setText(item.GRADE);
            holder.callNumber.setText(number);
            holder.deptName.setText(item.DEPT_NAME);
            String callDate = item.START_DATE;
            // A 16-character START_DATE lacks a seconds part, so ":00" is added and
            // formatRelativeDate always receives the longer form.
            if (callDate.length() == 16) {
                // no seconds part
                callDate = TimeFormatter.formatRelativeDate(callDate + ":00");
            } else {
                callDate = TimeFormatter.formatRelativeDate(callDate);
            }
            holder.callDate.setText(callDate);

            // set event listener
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CallLogFragment.this.getContext(), CallWaitActivity.class);
                    intent.putExtra("extra_phone_number", number);
                    startActivity(intent);
                }
            });
        }

        @Override
        @NotNull
        public CallLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with attachToRoot false lets RecyclerView add the row itself.
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_call_log_list, viewGroup, false);
            this.context = viewGroup.getContext();
            return new CallLogViewHolder(item);
        }

        public void setCallLogs(ArrayList<CallLogModel> callLogs) {
            this.callLogs = callLogs;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The adapter is built only in the parse task's onPostExecute, after callLogs has been
            // set, so the list here is not null.
            return this.callLogs.size();
        }
    }

    /**
     * POSTs a form-encoded query and returns the response body on HTTP 200, or null on any other
     * status or an IOException. The activity is held weakly, so toasts are shown only while it
     * still exists.
     */
    private class CallLogFetchTask extends AsyncTask<Void, Void, String> {
        private WeakReference<MainTabActivity> activityRef;

        CallLogFetchTask(MainTabActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            HttpURLConnection conn;
            String postUrl = "https://pbx.example:8080/uCapRestApi/api/v1.0/call/cdr";
            try {
                url = new URL(postUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 5000 ms; a timeout throws IOException,
                // which ends as a null result and the error toast.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + login.getACCESS_TOKEN());
                conn.setDoOutput(true);
                conn.setDoInput(true);

                Map<String, Object> postParams = new LinkedHashMap<>();
                // Page 1 with a page size of Integer.MAX_VALUE asks for every row in a single
                // page.
                postParams.put("page", 1);
                postParams.put("pageSize", Integer.MAX_VALUE);
                // Tab 0 sends "A", tab 1 "I", tab 2 "O" and tab 3 "I". tabIndex is read on the
                // background thread, so the value is whatever tab is current when the task runs.
                switch (tabIndex) {
                    case 0:
                        postParams.put("type", "A");
                        break;
                    case 1:
                        postParams.put("type", "I");
                        break;
                    case 2:
                        postParams.put("type", "O");
                        break;
                    case 3:
                        postParams.put("type", "I");
                        break;
                }
                // LinkedHashMap keeps insertion order, so on tab 0 the body is
                // "page=1&pageSize=2147483647&type=A".
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : postParams.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(postDataBytes);
                os.flush();
                // getResponseCode completes the request and waits for the status line before the
                // body is read.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int len = 0;
                    // Copies the body in chunks of up to 1024 bytes until read returns -1 at end
                    // of stream.
                    while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    byte[] byteData = byteBuffer.toByteArray();
                    conn.disconnect();
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    return new String(byteData);
                }
                conn.disconnect();
            } catch (IOException e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the raw body, or "null" on failure, before any parsing.
            Logger.logError("CallLogRequestToServerAsyncTask : " + result);
            if (result == null) {
                MainTabActivity activity = activityRef.get();
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_request_call_log_process);
                }
                return;
            }
            try {
                // The body must be an object with a "data" array; if either is missing a
                // JSONException leads to the error toast and no parse task.
                JSONObject json = new JSONObject(result);
                JSONArray row = json.getJSONArray("data");
                // An empty array shows the no-results toast but still goes on to the parse task,
                // so the list is replaced and device rows can still be merged.
                if (row.length() < 1) {
                    MainTabActivity activity = activityRef.get();
                    if (activity != null) {
                        ToastUtils.showToast(R.string.no_results_request_call_log_process);
                    }
                }
                // parsing json
                CallLogParseTask task = new CallLogParseTask(row);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (JSONException e) {
                Logger.logError(e.toString());
                MainTabActivity activity = activityRef.get();
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_request_call_log_process);
                }
            }
        }
    }

    /**
     * Turns the fetched JSON array into CallLogModel rows off the main thread, merges device
     * entries, then hands the result to the adapter.
     */
    private class CallLogParseTask extends AsyncTask<Void, Void, Void> {
        private JSONArray callLogArray;

        CallLogParseTask(JSONArray callLogArray) {
            this.callLogArray = callLogArray;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<CallLogModel> callLogList = new ArrayList<>();
            ArrayList<CallLogModel> userArray = new ArrayList<>();

            // Each element is parsed on its own; one missing any required field is logged and
            // skipped while the others are kept.
            for (int i = 0; i < this.callLogArray.length(); i++) {
                try {
                    CallLogModel item = new CallLogModel();
                    String start_date = this.callLogArray.getJSONObject(i).getString("src_ans_time");
                    // Drops everything from the first "." onward, and the timestamp is parsed from
                    // the remainder.
                    item.START_DATE = start_date.split("\\.")[0];
                    item.START_TIMESTAMP = TimeFormatter.parseTimestamp(item.START_DATE);
                    item.SRC_NUMBER = this.callLogArray.getJSONObject(i).getString("src_number");
                    item.DST_NUMBER = this.callLogArray.getJSONObject(i).getString("dst_number");
                    // Keeps the part of dial_status before the first "|", for example
                    // "ANSWER|extra" becomes "ANSWER", and uses it for both SRC and DST status.
                    item.SRC_STATUS = this.callLogArray.getJSONObject(i).getString("dial_status").split("\\|")[0];
                    item.DST_STATUS = this.callLogArray.getJSONObject(i).getString("dial_status").split("\\|")[0];
                    item.USER_SEQ = this.callLogArray.getJSONObject(i).getInt("user_seq");
                    item.USER_NAME = this.callLogArray.getJSONObject(i).getString("user_name");
                    item.GRADE = this.callLogArray.getJSONObject(i).getString("grade");
                    item.DEPT_NAME = this.callLogArray.getJSONObject(i).getString("dept_name");
                    item.IMAGE_FILE = this.callLogArray.getJSONObject(i).getString("image_file");
                    callLogList.add(item);
                    // userArray holds the same objects as callLogList and is kept only when tab 0
                    // is showing.
                    userArray.add(item);
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                }
            }
            // Replaced on the background thread; the adapter only receives the new list in
            // onPostExecute.
            callLogs = callLogList;
            // Tab 2 skips device rows. Only tab 0 refreshes userList, so the other tabs name
            // device entries from the last tab-0 load, and from an empty list before one has
            // happened.
            if (tabIndex != 2) {
                if (tabIndex == 0) {
                    userList = userArray;
                }
                loadDeviceCallLogs();
            }
            return null;
        }

        /**
         * Runs on the main thread: the first parse creates and attaches the adapter, and later
         * ones swap its list.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (adapter == null) {
                adapter = new CallLogAdapter(callLogs);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setCallLogs(callLogs);
            }

        }
    }

    /**
     * GETs one user by sequence number, shows progress while it runs and, on success, builds an
     * OrganizationModel, stores it in the host and opens ProfileViewActivity.
     */
    private class UserInfoFetchTask extends AsyncTask<Integer, Void, String> {
        private WeakReference<MainTabActivity> activityRef;

        UserInfoFetchTask(MainTabActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the progress
            // indicator appears before the request starts.
            setLoading(true);
        }

        @Override
        protected String doInBackground(Integer... params) {
            URL url;
            HttpURLConnection conn;
            // params[0] is the sequence passed to executeOnExecutor and becomes the last path
            // segment, for example 42 gives ".../user/42".
            String postUrl = "https://pbx.example:8080/uCapRestApi/api/v1.0/user/" + params[0];

            try {
                url = new URL(postUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + login.getACCESS_TOKEN());
                conn.setDoOutput(false);
                conn.setDoInput(true);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int len = 0;
                    while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    byte[] byteData = byteBuffer.toByteArray();
                    conn.disconnect();
                    return new String(byteData);
                }
                conn.disconnect();
            } catch (IOException e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Progress is hidden only while the activity is still alive.
            MainTabActivity activity = activityRef.get();
            if (activity != null) {
                setLoading(false);
            }
            Logger.logError("GetUserInfoFromServerAsyncTask : " + result);
            if (result == null) {
                if (activity != null) {
                    setLoading(false);
                    ToastUtils.showToast(R.string.error_request_user_info_process);
                }
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Every field is required; if any one is missing a JSONException shows the error
                // toast and no profile opens.
                int user_seq = json.getInt("user_seq");
                String user_id = json.getString("user_id");
                String user_name = json.getString("user_name");
                String grade = json.getString("grade");
                String email = json.getString("email");
                String hp_number = json.getString("hp_number");
                String line_number = json.getString("line_number");
                String intro = json.getString("intro");
                String image_file = json.getString("image_file");
                int dept_seq = json.getInt("dept_seq");
                String dept_name = json.getString("dept_name");
                String company_code = json.getString("company_code");
                String company_name = json.getString("company_name");
                // parsing model
                OrganizationModel item = new OrganizationModel();
                item.setUSER_SEQ(user_seq);
                item.setUSER_ID(user_id);
                item.setUSER_NAME(user_name);
                item.setGRADE(grade);
                item.setEMAIL(email);
                item.setHP_NUMBER(hp_number);
                item.setLINE_NUMBER(line_number);
                item.setINTRO(intro);
                item.setIMAGE_FILE(image_file);
                item.setDEPT_SEQ(dept_seq);
                item.setDEPT_NAME(dept_name);
                item.setCOMPANY_CODE(company_code);
                item.setCOMPANY_NAME(company_name);
                // Follows the same steps as the cached path in openUserProfile: store the model,
                // then start ProfileViewActivity.
                if (activity != null) {
                    activity.storeOrganization(item);
                    Intent intent = new Intent(activity, ProfileViewActivity.class);
                    activity.startActivity(intent);
                }
            } catch (JSONException e) {
                Logger.logError(e.toString());
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_request_user_info_process);
                }
            }
        }
    }
}
