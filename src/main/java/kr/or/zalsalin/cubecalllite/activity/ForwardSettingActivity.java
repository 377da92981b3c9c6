/*
 * Shows and changes a call-forwarding setting held on a REST server through one toggle. Each
 * resume runs a GET that sets the toggle to the server's state. A user flip runs a POST to turn
 * forwarding on or a DELETE to turn it off, and a failed request flips the toggle back. All three
 * tasks run on the serial AsyncTask executor, so they execute one at a time in submission order,
 * and each sends the login model's access token as a bearer header. The shared ignoreToggleChange
 * flag lets code move the toggle without the listener sending a request.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.model.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;
import util.ToastUtils;

public class ForwardSettingActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the application context; getLoginModel treats null as not yet created
     * and restarts the app.
     */
    private CubeCallLiteApplication application;
    private ToggleButton forwardToggle;
    /**
     * One-shot flag: when true, the next checked-change event is swallowed and the flag is
     * cleared. It must be set only right before a setChecked that really changes the state,
     * because CompoundButton fires no event otherwise and a leftover true would eat the user's
     * next tap.
     */
    boolean ignoreToggleChange;

    //진행 표시 layout 표시/숨김
    private void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.progress_circular_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progress_circular_layout).setVisibility(View.GONE);
        }
    }

    //로그인 정보를 갖고 오는 함수. application 이 없으면 앱을 다시 시작한다.
    public LoginModel getLoginModel(){
        if(application == null){
            PackageManager packageManager = getPackageManager();
            try {
                Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
                if (intent == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
            }
            finish();
            return null;
        }
        return application.getLoginModel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (CubeCallLiteApplication) getApplicationContext();
        application.setOrgFlag(true);
        setContentView(R.layout.activity_forward_setting);

        //Toolbar 설정
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.call_transfer));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        forwardToggle = findViewById(R.id.forward_check_switch);
        // Programmatic setChecked calls reach this listener too; the flag check is what keeps a
        // revert or a server sync from sending a request.
        forwardToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(ignoreToggleChange){
                    ignoreToggleChange = false;
                    return;
                }
                if(isChecked){
                    // The serial executor queues this request behind any pending fetch, so
                    // requests reach the server in the order the toggle moved.
                    new SetForwardTask(ForwardSettingActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    new UnsetForwardTask(ForwardSettingActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow just closes the screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, so returning to the screen shows the server's current state.
        new FetchForwardStateTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Reads the state with GET. Its callbacks use the enclosing activity's members directly;
     * activityRef serves only as a null check before some of them.
     */
    private class FetchForwardStateTask extends AsyncTask<Void, Void, String>{
        private WeakReference<ForwardSettingActivity> activityRef;
        FetchForwardStateTask(ForwardSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL("https://a-call.example:8080/uCapRestApi/api/v1.0/call/forward");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization","Bearer "+getLoginModel().getACCESS_TOKEN());
                conn.setDoOutput(false);
                conn.setDoInput(true);

                // Any status other than 200, and any IOException, yields null, which onPostExecute
                // shows as an error and answers by disabling the toggle.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;
                    // Copies the body in 1 KB chunks until read returns -1; the bytes then become
                    // a String in the platform default charset.
                    while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }
                    byteData = baos.toByteArray();
                    conn.disconnect();
                    return new String(byteData);
                }
                conn.disconnect();
            } catch (IOException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            ForwardSettingActivity activity = activityRef.get();
            if(activity != null) showProgress(false);
            Logger.logError("GetForwardStateFromServerAsyncTask : " +serverResponse);
            if(serverResponse != null){
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    // Only an exact "true" value means forwarding is on; any other value means
                    // off, and a missing "forward" key throws JSONException.
                    boolean state = jsonObject.getString("forward").equals("true");
                    // showing the server's state sends nothing back
                    ignoreToggleChange = forwardToggle.isChecked() != state;
                    // For example, with the toggle off and the server saying true, the flag
                    // becomes true and setChecked(true) fires the listener, which clears the flag
                    // and returns without a POST. With the toggle already on, the flag stays false
                    // and no event fires.
                    forwardToggle.setChecked(state);
                    forwardToggle.setEnabled(true);
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                    if(activity != null) {
                        ToastUtils.showToast(R.string.error_request_forward_state_process);
                        // Disabling keeps the user from flipping a state that was never read; a
                        // later resume whose fetch succeeds enables it again.
                        forwardToggle.setEnabled(false);
                    }
                }
            }else{
                if (activity != null) {
                    showProgress(false);
                    ToastUtils.showToast(R.string.error_request_forward_state_process);
                    forwardToggle.setEnabled(false);
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The progress layout is hidden again in onPostExecute whenever the activity reference
            // is still live.
            showProgress(true);
        }
    }

    /**
     * Turns forwarding on with a POST that has no body and returns the HTTP status.
     */
    private class SetForwardTask extends AsyncTask<Void, Void, Integer>{
        private WeakReference<ForwardSettingActivity> activityRef;
        SetForwardTask(ForwardSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                URL url = new URL("https://a-call.example:8080/uCapRestApi/api/v1.0/call/forward");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization","Bearer "+getLoginModel().getACCESS_TOKEN());
                conn.setDoOutput(true);
                conn.setDoInput(true);
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                return responseCode;
            } catch (IOException ignored) {
            }
            // An IOException is reported as 400 so that onPostExecute takes the failure path.
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            ForwardSettingActivity activity = activityRef.get();
            if (activity != null) showProgress(false);
            Logger.logError("SetForwardStateFromServerAsyncTask : " + resultCode);
            // On 200 the user has already checked the toggle, so setChecked(true) changes nothing
            // and fires no listener event.
            if(resultCode == HttpURLConnection.HTTP_OK) {
                if (activity != null)
                    forwardToggle.setChecked(true);
            }
            else {
                if(activity != null) {
                    showProgress(false);
                    ToastUtils.showToast(R.string.error_request_forward_set_process);
                    // Set before the revert so the listener swallows the resulting change instead
                    // of starting an UnsetForwardTask.
                    ignoreToggleChange = true;
                    forwardToggle.setChecked(false);
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgress(true);
        }
    }

    /**
     * Mirrors SetForwardTask with DELETE: it turns forwarding off, reports an IOException as 400,
     * and on any non-200 status reverts the toggle to checked.
     */
    private class UnsetForwardTask extends AsyncTask<Void, Void, Integer>{
        private WeakReference<ForwardSettingActivity> activityRef;
        UnsetForwardTask(ForwardSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                URL url = new URL("https://a-call.example:8080/uCapRestApi/api/v1.0/call/forward");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization","Bearer "+getLoginModel().getACCESS_TOKEN());
                conn.setDoOutput(true);
                conn.setDoInput(true);
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                return responseCode;
            } catch (IOException ignored) {
            }
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            ForwardSettingActivity activity = activityRef.get();
            if (activity != null) showProgress(false);
            Logger.logError("UnSetForwardStateFromServerAsyncTask : "+resultCode);

            if(resultCode == HttpURLConnection.HTTP_OK) {
                if (activity != null)
                    forwardToggle.setChecked(false);
            }
            else{
                if (activity != null) {
                    showProgress(false);
                    ToastUtils.showToast(R.string.error_request_forward_unset_process);
                    // Without this flag, the revert to checked would start a SetForwardTask for
                    // the state the user just left.
                    ignoreToggleChange = true;
                    forwardToggle.setChecked(true);
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgress(true);
        }
    }

}
