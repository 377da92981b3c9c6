/*
 * Shows an organization chart: the child departments and users of one department in a list, a
 * breadcrumb row of its parent departments, and a search box that swaps the list for server search
 * results. A department load runs DeptLoadTask, which fetches JSON over HTTP and hands the two
 * arrays to DeptInfoTask, which splits them into list rows and a breadcrumb path, draws them and
 * caches them by department number. Search runs SearchTask then SearchResultTask the same way, but
 * its results are not cached. All tasks go on AsyncTask.SERIAL_EXECUTOR, so they run one at a time
 * in submission order. deptSeq names the department to show next and shownDeptSeq the one on
 * screen, so loadDept can skip redrawing cached data already visible.
 */
package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.activity.ProfileViewActivity;
import kr.or.zalsalin.cubecalllite.manager.WrapLinearLayoutManager;
import kr.or.zalsalin.cubecalllite.model.LoginModel;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;
import util.StringUtils;
import util.ToastUtils;

/**
 * Fragment meant to be hosted by MainTabActivity; loading, searching, calling and opening profiles
 * each check for that host and do nothing without it.
 */
public class OrganizationFragment extends Fragment {
    /**
     * Taken from the host in onAttach and used for the home department number and the bearer token
     * of every request; it stays null if the host is another type or returns none.
     */
    private LoginModel loginModel;

    private RecyclerView organizationList;
    private OrganizationAdapter organizationAdapter;
    private LinearLayout deptNavigationLayout;
    private RelativeLayout navigationLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyText;

    private EditText searchText;
    private Button clearButton;

    /**
     * Bound to this fragment through Glide.with(this) in onCreate, so image requests follow the
     * fragment's lifecycle; the adapter uses it for profile pictures.
     */
    public RequestManager requestManager;

    /**
     * Department to load next: set to the user's own department in onAttach, then changed by
     * breadcrumb taps and department row taps before loadDept runs.
     */
    private int deptSeq;
    /**
     * Department whose data is currently in the list, or -1 when nothing has been drawn yet or
     * search results are showing, which forces the next loadDept to redraw.
     */
    private int shownDeptSeq = -1;

    /**
     * Both caches map a department number to lists built by DeptInfoTask: deptCache holds the
     * breadcrumb path and userCache the list rows. They are filled together and loadDept uses them
     * only when both hold the key. They are created in onCreate, so they outlive a recreated view
     * but not a new fragment.
     */
    private SparseArray<ArrayList<OrganizationModel>> deptCache;
    private SparseArray<ArrayList<OrganizationModel>> userCache;

    /**
     * Runs after onCreateView, which must already have set organizationList; the list gets a
     * vertical WrapLinearLayoutManager here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        LinearLayoutManager mLayoutManager = new WrapLinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        organizationList.setLayoutManager(mLayoutManager);
        organizationList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Reads the login model only when the context is a MainTabActivity; otherwise loginModel stays
     * null and deptSeq stays 0.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity && context instanceof MainTabActivity) {
            this.loginModel = ((MainTabActivity) context).getLoginModel();

            // Setting deptSeq here, before onResume, makes the first loadDept target the user's
            // own department, which DeptLoadTask fetches through the endpoint without a department
            // number.
            if (this.loginModel != null)
                this.deptSeq = loginModel.getDEPT_SEQ();
        }
    }

    /**
     * Caches are made here rather than in onCreateView so that returning to this fragment with a
     * new view reuses already loaded departments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestManager = Glide.with(this);

        deptCache = new SparseArray<>();
        userCache = new SparseArray<>();
    }

    /**
     * Inflates the layout, keeps its views in fields and wires the search box, its clear button
     * and the watcher that brings the department view back when the text is emptied.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_organization, container, false);

        organizationList = view.findViewById(R.id.recyclerview);
        deptNavigationLayout = view.findViewById(R.id.navigation_dept_layout);
        navigationLayout = view.findViewById(R.id.navigation_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        emptyText = view.findViewById(R.id.empty_text);
        searchText = view.findViewById(R.id.search_text);
        clearButton = view.findViewById(R.id.search_text_clear_button);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the keyboard's search action is handled; text that is blank after trimming
            // returns false so the keyboard keeps its default behavior, and anything else starts
            // SearchTask with the trimmed text and returns true.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: {
                        String searchString = searchText.getText().toString().trim();
                        if (!StringUtils.isNotEmpty(searchString)) {
                            return false;
                        } else {
                            if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                                new SearchTask((MainTabActivity) getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, searchString);
                            }

                            return true;
                        }
                    }
                }

                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Fires on every edit, including setText("") from the clear button and from a
            // department row tap; that is how a row tap ends up loading the chosen department. The
            // check uses the untrimmed text, so a lone space shows the clear button without
            // reloading.
            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                if (content.equals("")) {
                    navigationLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    Logger.logError("afterTextChanged ================");
                    // Uses whatever deptSeq holds at this moment; if that department is cached and
                    // already on screen, loadDept redraws nothing.
                    loadDept();
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });

        // Hidden until a task finds no rows and sets a not-found message.
        emptyLayout.setVisibility(View.GONE);

        return view;
    }

    /**
     * Repeats the search if the box holds text, otherwise loads the current department, so coming
     * back from ProfileViewActivity refreshes whichever view was showing; a cached department
     * skips the network.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (StringUtils.isNotEmpty(searchText.getText().toString().trim())) {
            if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                new SearchTask((MainTabActivity) getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, searchText.getText().toString().trim());
            }
        } else {
            loadDept();
        }
    }

    /**
     * Calls the static progress toggle on MainTabActivity, but only while attached to that host.
     */
    private void showProgress(boolean loadingStatus) {
        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
            MainTabActivity.updateProgress(loadingStatus);
        }
    }

    /**
     * A new adapter is made on each call, so the whole list is replaced; the adapter holds the
     * very list passed in, which for departments is also the list stored in userCache.
     */
    private void showOrganizations(ArrayList<OrganizationModel> organizations) {
        organizationAdapter = new OrganizationAdapter(organizations);
        organizationList.setAdapter(organizationAdapter);
    }

    /**
     * Rebuilds the breadcrumb from the top department to the current one. Every entry but the last
     * gets the plain background, an arrow and a click that sets deptSeq and calls loadDept; the
     * last one is the current department, so it gets the selected background and no arrow or
     * click. For a path [Head, Sales, Team A], Head and Sales are clickable and Team A is
     * highlighted.
     */
    private void showNavigation(ArrayList<OrganizationModel> navigation) {
        deptNavigationLayout.removeAllViews();

        for (int i = 0; i < navigation.size(); i++) {
            // Checked per entry; once detached no further entries are added, so the row can be
            // left empty.
            final Activity activity = getActivity();
            if (activity != null) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_navigation, null);
                TextView deptName = view.findViewById(R.id.item_navigation);
                ImageView deptNext = view.findViewById(R.id.item_next);
                final OrganizationModel model = navigation.get(i);

                deptName.setText(model.getDEPT_NAME());

                if (navigation.size() == i + 1) {
                    deptName.setBackgroundResource(R.drawable.bg_org_tit_s);
                    deptNext.setVisibility(View.GONE);
                } else {
                    deptName.setBackgroundResource(R.drawable.bg_org_tit);
                    deptName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deptSeq = model.getDEPT_SEQ();
                            loadDept();
                        }
                    });

                    deptNext.setVisibility(View.VISIBLE);
                }

                deptNavigationLayout.addView(view);
            }
        }
    }

    /**
     * One item layout contains both a department part and a user part; binding shows one of them
     * and hides the other, so any row can be recycled for either kind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout deptLayout;
        private RelativeLayout userLayout;

        // dept
        private TextView itemDeptName;

        // user
        private ImageView userProfile;
        private TextView deptName;
        private TextView userName;
        private TextView userGrade;
        private Button callButton;

        private ViewHolder(View itemView) {
            super(itemView);

            deptLayout = itemView.findViewById(R.id.item_dept_layout);
            userLayout = itemView.findViewById(R.id.item_user_layout);

            itemDeptName = itemView.findViewById(R.id.item_dept_name);

            deptName = itemView.findViewById(R.id.dept_name);
            userName = itemView.findViewById(R.id.user_name);
            userGrade = itemView.findViewById(R.id.user_grade);

            userProfile = itemView.findViewById(R.id.item_user_profile);
            callButton = itemView.findViewById(R.id.call_popup_button);
        }
    }

    /**
     * Binds a mixed list of department and user models, in the order the tasks built it:
     * departments first, then users.
     */
    private class OrganizationAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<OrganizationModel> items;

        OrganizationAdapter(ArrayList<OrganizationModel> organizations) {
            this.items = organizations;
        }

        /**
         * Re-reads the search box on each bind, so names are highlighted against the current
         * query; with an empty box the plain names are shown.
         */
        @Override
        public void onBindViewHolder(@NotNull final ViewHolder holder, int position) {
            final OrganizationModel model = items.get(position);

            final String searchString = searchText.getText().toString().trim();

            if (model.isIS_USER()) {
                holder.deptLayout.setVisibility(View.GONE);
                holder.userLayout.setVisibility(View.VISIBLE);

                holder.deptName.setText(model.getDEPT_NAME());

                if (StringUtils.isEmpty(searchString)) {
                    holder.userName.setText(model.getUSER_NAME());
                } else {
                    holder.userName.setText(StringUtils.highlight(searchString, model.getUSER_NAME()));
                }

                holder.userGrade.setText(model.getGRADE());

                // Only values starting with "http" go to Glide, with the placeholder shown while
                // loading; any other value sets the placeholder directly, which also replaces an
                // image left over from a recycled row.
                if (StringUtils.isNotEmpty(model.getIMAGE_FILE()) && model.getIMAGE_FILE().startsWith("http")) {
                    RequestOptions profileRequestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .dontAnimate()
                            .placeholder(R.drawable.img_nophoto_list);
                    requestManager.load(model.getIMAGE_FILE())
                            .apply(profileRequestOptions)
                            .into(holder.userProfile);
                } else {
                    holder.userProfile.setImageResource(R.drawable.img_nophoto_list);
                }

                // The call button uses the model captured at bind time, while the row click below
                // reads the model again at its current adapter position.
                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                            ((MainTabActivity) getActivity()).showCallPopup(model);
                        }
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                            OrganizationModel model = items.get(holder.getAdapterPosition());

                            ((MainTabActivity) getActivity()).storeOrganization(model);

                            Intent intent = new Intent(getActivity(), ProfileViewActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                holder.deptLayout.setVisibility(View.VISIBLE);
                holder.userLayout.setVisibility(View.GONE);

                if (StringUtils.isEmpty(searchString)) {
                    holder.itemDeptName.setText(model.getDEPT_NAME());
                } else {
                    holder.itemDeptName.setText(StringUtils.highlight(searchString, model.getDEPT_NAME()));
                }

                // A department row sets deptSeq and shows the breadcrumb again; clearing the
                // search box then lets the TextWatcher call loadDept, which loads or redraws the
                // chosen department.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrganizationModel model = items.get(holder.getAdapterPosition());

                        deptSeq = model.getDEPT_SEQ();

                        navigationLayout.setVisibility(View.VISIBLE);
                        searchText.setText("");
                    }
                });
            }
        }

        @Override
        @NotNull
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

    /**
     * The arguments bundle is empty and nothing in this class reads it.
     */
    public static OrganizationFragment newInstance() {
        OrganizationFragment fragment = new OrganizationFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scans every list in userCache in key order and returns the first user with that number, or
     * null. Only departments already loaded are searched, since search results are never cached.
     */
    public OrganizationModel findUser(int userSeq) {
        for (int i = 0; i < userCache.size(); i++) {
            ArrayList<OrganizationModel> organizations = userCache.valueAt(i);
            for (OrganizationModel organization : organizations) {
                if (organization.getUSER_SEQ() == userSeq) {
                    return organization;
                }
            }
        }

        return null;
    }

    /**
     * A cache hit needs both caches to hold deptSeq; it redraws only when a different department
     * is on screen. Example: deptSeq 12 cached with shownDeptSeq 12 does nothing, while after a
     * search shownDeptSeq is -1, so department 12 is redrawn from the cache with no request. A
     * miss starts DeptLoadTask.
     */
    public void loadDept() {
        emptyLayout.setVisibility(View.GONE);

        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
            if (deptCache.indexOfKey(deptSeq) >= 0 && userCache.indexOfKey(deptSeq) >= 0) {
                if (shownDeptSeq != deptSeq) {
                    shownDeptSeq = deptSeq;
                    showNavigation(deptCache.get(deptSeq));
                    showOrganizations(userCache.get(deptSeq));
                }
            } else {
                new DeptLoadTask((MainTabActivity) getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    /**
     * Runs one search request in the background and passes the raw JSON text to the main thread; a
     * non-200 status or any IOException yields null.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        private WeakReference<MainTabActivity> activityWeakReference;

        SearchTask(MainTabActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        @Override
        protected String doInBackground(String... queries) {

            try {
                // The query is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
                // query string; "a b" becomes "a+b".
                String encodeQuery = URLEncoder.encode(queries[0], "UTF-8");
                String apiUrl = "https://api.example:8080/uCapRestApi/api/v1.0/dept/search?flag=A&query=" + encodeQuery;

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // A connect or read taking over 5000 ms throws an IOException, which makes this
                // method return null.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                // The access token from the login model is sent as a bearer token, the same way
                // DeptLoadTask sends it.
                conn.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());

                conn.setDoOutput(false);
                conn.setDoInput(true);

                int responseCode = conn.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;
                    // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                    while((nLength = inputStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        byteArrayOutputStream.write(byteBuffer, 0, nLength);
                    }

                    byteData = byteArrayOutputStream.toByteArray();
                    conn.disconnect();

                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    return new String(byteData);
                }
                conn.disconnect();

            } catch (IOException exp) {
                return null;
            }

            return null;
        }

        /**
         * Both "dept_list" and "user_list" must be present arrays; a missing one throws
         * JSONException and shows the search error toast. On success the breadcrumb is hidden and
         * the arrays go to SearchResultTask, which shows the progress indicator again.
         */
        @Override
        protected void onPostExecute(String result) {
            MainTabActivity activity = activityWeakReference.get();
            if (activity != null) {
                showProgress(false);
            }

            Logger.logError("SearchInfoFromServerAsyncTask : "+result);
            try {
                if(result != null) {
                    JSONObject json = new JSONObject(result);
                    JSONArray deptJson = json.getJSONArray("dept_list");
                    JSONArray userJson = json.getJSONArray("user_list");

                    activity = activityWeakReference.get();
                    if (activity != null) {
                        navigationLayout.setVisibility(View.GONE);

                        new SearchResultTask(activity, deptJson, userJson).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } else {
                    activity = activityWeakReference.get();
                    if (activity != null) {
                        showProgress(false);
                        ToastUtils.showToast(R.string.error_request_organization_search_process);
                    }
                }
            } catch (JSONException exp) {
                Logger.logError(exp.toString());
                activity = activityWeakReference.get();
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_request_organization_search_process);
                }
            }
        }
    }

    /**
     * Fetches one department's JSON; the department number is copied into a final field when the
     * task is created, so the result belongs to the department asked for.
     */
    private class DeptLoadTask extends AsyncTask<Void, Void, String> {
        private WeakReference<MainTabActivity> activityWeakReference;
        // the department asked for, kept if another is chosen while this one loads
        private final int deptSeq = OrganizationFragment.this.deptSeq;

        DeptLoadTask(MainTabActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if(loginModel == null) {
                    return null;
                }

                URL url;
                // The user's own department uses the endpoint without a number; any other puts the
                // number in the path, so home department 5 with deptSeq 12 requests
                // "/dept/12?flag=A".
                if(loginModel.getDEPT_SEQ() == deptSeq) {
                    url = new URL("https://api.example:8080/uCapRestApi/api/v1.0/dept?flag=A");
                } else {
                    url = new URL("https://api.example:8080/uCapRestApi/api/v1.0/dept/" + deptSeq + "?flag=A");
                }
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());

                conn.setDoOutput(false);
                conn.setDoInput(true);

                int responseCode = conn.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;
                    while((nLength = inputStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        byteArrayOutputStream.write(byteBuffer, 0, nLength);
                    }

                    byteData = byteArrayOutputStream.toByteArray();
                    conn.disconnect();

                    return new String(byteData);
                }
                conn.disconnect();

            } catch (IOException exp) {
                return null;
            }

            return null;
        }

        /**
         * Same parsing and error handling as the search, but the arrays go to DeptInfoTask
         * together with this task's captured department number.
         */
        @Override
        protected void onPostExecute(String result) {
            MainTabActivity activity = activityWeakReference.get();
            if (activity != null) {
                showProgress(false);
            }

            Logger.logError("GetMyDeptInfoFromServerAsyncTask : "+result);
            try {
                if(result != null) {
                    JSONObject json = new JSONObject(result);
                    JSONArray deptJson = json.getJSONArray("dept_list");
                    JSONArray userJson = json.getJSONArray("user_list");

                    activity = activityWeakReference.get();
                    if (activity != null) {
                        new DeptInfoTask(activity, deptJson, userJson, deptSeq).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } else {
                    activity = activityWeakReference.get();
                    if(activity != null) {
                        showProgress(false);
                        ToastUtils.showToast(R.string.error_request_organization_process);
                    }
                }
            } catch (JSONException exp) {
                Logger.logError(exp.toString());
                activity = activityWeakReference.get();
                if(activity != null) {
                    ToastUtils.showToast(R.string.error_request_organization_process);
                }
            }
        }
    }

    /**
     * Turns the department JSON into list rows and a breadcrumb path in the background, then draws
     * and caches them on the main thread.
     */
    private class DeptInfoTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MainTabActivity> activityWeakReference;
        private JSONArray deptJson;
        private JSONArray userJson;
        private ArrayList<OrganizationModel> navigation;
        private ArrayList<OrganizationModel> result;
        /**
         * The department these lists belong to; it is the cache key and the value given to
         * shownDeptSeq.
         */
        private final int deptSeq;

        DeptInfoTask(MainTabActivity activity, JSONArray deptJson, JSONArray userJson, int deptSeq) {
            activityWeakReference = new WeakReference<>(activity);
            this.deptSeq = deptSeq;
            this.deptJson = deptJson;
            this.userJson = userJson;
            this.navigation = new ArrayList<>();
            this.result = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        /**
         * Departments whose parent is the requested department become list rows; all the others,
         * which can include the requested department and its ancestors, are kept for building the
         * breadcrumb. An entry missing a key is logged and skipped without stopping the loop.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<OrganizationModel> deptList = new ArrayList<>();
            ArrayList<OrganizationModel> otherList = new ArrayList<>();
            ArrayList<OrganizationModel> userList = new ArrayList<>();

            if(deptJson != null && deptJson.length() > 0) {
                for (int i = 0; i < deptJson.length(); i++) {
                    try {
                        OrganizationModel deptModel = new OrganizationModel();
                        deptModel.setIS_USER(false);
                        deptModel.setDEPT_SEQ(deptJson.getJSONObject(i).getInt("dept_seq"));
                        deptModel.setPARENT_SEQ(deptJson.getJSONObject(i).getInt("parent_seq"));
                        deptModel.setDEPT_NAME(deptJson.getJSONObject(i).getString("dept_name"));

                        if(deptModel.getPARENT_SEQ() == deptSeq) {
                            deptList.add(deptModel);
                        } else {
                            otherList.add(deptModel);
                        }
                    } catch(JSONException exp) {
                        Logger.logError(exp.toString());
                    }
                }
            }

            // Every user field is read with getString, so an entry missing any of these keys is
            // logged and dropped entirely.
            if(userJson != null && userJson.length() > 0) {
                for (int i = 0; i < userJson.length(); i++) {
                    try {
                        OrganizationModel userModel = new OrganizationModel();
                        userModel.setIS_USER(true);
                        userModel.setUSER_SEQ(userJson.getJSONObject(i).getInt("user_seq"));
                        userModel.setUSER_ID(userJson.getJSONObject(i).getString("user_id"));
                        userModel.setUSER_NAME(userJson.getJSONObject(i).getString("user_name"));
                        userModel.setGRADE(userJson.getJSONObject(i).getString("grade"));
                        userModel.setEMAIL(userJson.getJSONObject(i).getString("email"));
                        userModel.setHP_NUMBER(userJson.getJSONObject(i).getString("hp_number"));
                        userModel.setLINE_NUMBER(userJson.getJSONObject(i).getString("line_number"));
                        userModel.setEXTENSION_NUMBER(userJson.getJSONObject(i).getString("extension_number"));
                        userModel.setINTRO(userJson.getJSONObject(i).getString("intro"));
                        userModel.setIMAGE_FILE(userJson.getJSONObject(i).getString("image_file"));
                        userModel.setCOMPANY_CODE(userJson.getJSONObject(i).getString("company_code"));
                        userModel.setCOMPANY_NAME(userJson.getJSONObject(i).getString("company_name"));
                        userModel.setDEPT_NAME(userJson.getJSONObject(i).getString("dept_name"));

                        userList.add(userModel);
                    } catch(JSONException exp) {
                        Logger.logError(exp.toString());
                    }
                }
            }

            // walk up the parent chain from the current dept to build the navigation path
            if(otherList.size() > 0) {
                // Each pass finds the department whose number is lastDeptSeq, appends it and moves
                // on to its parent. The loop stops at parent 0, when every other department has
                // been used, or after a pass that found nothing. Example: 12 has parent 5, 5 has
                // parent 1, 1 has parent 0, giving [12, 5, 1]. If the requested department is
                // missing from the list, the first pass finds nothing and the path stays empty.
                int lastDeptSeq = deptSeq;
                int walked;
                do {
                    walked = navigation.size();
                    for (OrganizationModel model : otherList) {
                        if(model.getDEPT_SEQ() == lastDeptSeq) {
                            navigation.add(model);
                            lastDeptSeq = model.getPARENT_SEQ();
                            break;
                        }
                    }
                } while(lastDeptSeq != 0 && otherList.size() != navigation.size() && walked != navigation.size());
            }

            // Turns the bottom-up path into top-down order, [12, 5, 1] into [1, 5, 12], so the
            // current department is drawn last.
            if(navigation.size() > 0) {
                Collections.reverse(navigation);
            }

            // List rows are child departments first, then users, each kept in response order.
            if(deptList.size() > 0) {
                result.addAll(deptList);
            }

            if(userList.size() > 0) {
                result.addAll(userList);
            }

            return null;
        }

        /**
         * Drawing happens only while the host is alive, but the lists are cached either way, so a
         * load that finished while detached is still used by the next loadDept. The empty message
         * is set only here, when the department has neither children nor users.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            MainTabActivity activity = activityWeakReference.get();
            if(activity != null) {
                showProgress(false);

                showNavigation(navigation);

                if(result.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyText.setText(R.string.dept_result_not_found);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                showOrganizations(result);
                shownDeptSeq = deptSeq;
            }

            // The cached lists are the same objects the adapter and the breadcrumb were built
            // from.
            deptCache.put(deptSeq, navigation);
            userCache.put(deptSeq, result);
        }
    }

    /**
     * Builds search result rows from the two arrays without splitting departments or building a
     * breadcrumb: every department in response order, then every user.
     */
    private class SearchResultTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MainTabActivity> activityWeakReference;
        private JSONArray deptJson;
        private JSONArray userJson;
        private ArrayList<OrganizationModel> result;

        SearchResultTask(MainTabActivity activity, JSONArray deptJson, JSONArray userJson) {
            activityWeakReference = new WeakReference<>(activity);
            this.deptJson = deptJson;
            this.userJson = userJson;
            this.result = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<OrganizationModel> deptList = new ArrayList<>();
            ArrayList<OrganizationModel> userList = new ArrayList<>();

            if(deptJson != null && deptJson.length() > 0) {
                for (int i = 0; i < deptJson.length(); i++) {
                    try {
                        OrganizationModel deptModel = new OrganizationModel();
                        deptModel.setIS_USER(false);
                        deptModel.setDEPT_SEQ(deptJson.getJSONObject(i).getInt("dept_seq"));
                        deptModel.setPARENT_SEQ(deptJson.getJSONObject(i).getInt("parent_seq"));
                        deptModel.setDEPT_NAME(deptJson.getJSONObject(i).getString("dept_name"));
                        deptList.add(deptModel);
                    } catch(JSONException exp) {
                        Logger.logError(exp.toString());
                    }
                }
            }

            if(userJson != null && userJson.length() > 0) {
                for (int i = 0; i < userJson.length(); i++) {
                    try {
                        OrganizationModel userModel = new OrganizationModel();
                        userModel.setIS_USER(true);
                        userModel.setUSER_SEQ(userJson.getJSONObject(i).getInt("user_seq"));
                        userModel.setUSER_ID(userJson.getJSONObject(i).getString("user_id"));
                        userModel.setUSER_NAME(userJson.getJSONObject(i).getString("user_name"));
                        userModel.setGRADE(userJson.getJSONObject(i).getString("grade"));
                        userModel.setEMAIL(userJson.getJSONObject(i).getString("email"));
                        userModel.setHP_NUMBER(userJson.getJSONObject(i).getString("hp_number"));
                        userModel.setLINE_NUMBER(userJson.getJSONObject(i).getString("line_number"));
                        userModel.setEXTENSION_NUMBER(userJson.getJSONObject(i).getString("extension_number"));
                        userModel.setINTRO(userJson.getJSONObject(i).getString("intro"));
                        userModel.setIMAGE_FILE(userJson.getJSONObject(i).getString("image_file"));
                        userModel.setCOMPANY_CODE(userJson.getJSONObject(i).getString("company_code"));
                        userModel.setCOMPANY_NAME(userJson.getJSONObject(i).getString("company_name"));
                        userModel.setDEPT_NAME(userJson.getJSONObject(i).getString("dept_name"));

                        userList.add(userModel);
                    } catch(JSONException exp) {
                        Logger.logError(exp.toString());
                    }
                }
            }

            if(deptList.size() > 0) {
                result.addAll(deptList);
            }

            if(userList.size() > 0) {
                result.addAll(userList);
            }

            return null;
        }

        /**
         * shownDeptSeq is reset to -1 because the list no longer shows a department, so clearing
         * the search redraws the department from the cache even when deptSeq is unchanged.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            MainTabActivity activity = activityWeakReference.get();

            if(activity != null) {
                showProgress(false);

                if(result.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyText.setText(R.string.search_result_not_found);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                showOrganizations(result);
                shownDeptSeq = -1;
            }
        }

    }
}
