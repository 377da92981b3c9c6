/*
 * Screen shown while a click-to-call request is placed. It reads a phone number from the launching
 * intent, normalizes it, and posts it with the stored access token from a background task. After a
 * 200 response the call counts as started, and from then on pausing ends the screen with
 * RESULT_OK, as the close button and a matching broadcast always do. A missing or empty number
 * ends the screen at once with RESULT_CANCELED and an error toast. The receiver is registered in
 * onStart and unregistered in onStop, so broadcasts close the screen only between those two calls.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.model.LoginModel;

import util.Logger;
import util.StringUtils;
import util.ToastUtils;

public class CallWaitActivity extends AppCompatActivity {
    private CubeCallLiteApplication app;
    private LoginModel loginModel;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private String phoneNumber;
    /**
     * Set only in onPostExecute from the server's answer, and read by onPause to decide whether to
     * close.
     */
    private boolean callStarted;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (CubeCallLiteApplication) getApplicationContext();
        app.setOrgFlag(true);

        loginModel = app.getLoginModel();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_call_wait);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCall();
            }
        });

        filter = new IntentFilter();
        // Any broadcast with this action closes the screen through finishCall.
        filter.addAction("kr.atomy.cubecalllite.SEND_BROAD_CAST");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishCall();
            }
        };

        // A missing intent or extra leaves phoneNumber empty, which takes the cancel branch below.
        String extra = getIntent() != null ? getIntent().getStringExtra("extra_phone_number") : null;

        if (extra != null) {
            phoneNumber = StringUtils.normalizePhoneNumber(extra);
        } else {
            phoneNumber = "";
        }

        if (StringUtils.isNotEmpty(phoneNumber)) {
            // The serial executor runs the request after any task already queued on it, never in
            // parallel with one.
            new ClickToCallTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            ToastUtils.showToast(R.string.error_request_call_process);
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Once the server accepted the call request, leaving the screen closes it.
        if (callStarted) {
            // While the request is still pending, callStarted is false, so pausing during that
            // time keeps the screen open.
            finishCall();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onStop. Every onStart registers once and every onStop unregisters once, so
        // the two stay balanced.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
    }

    private void finishCall() {
        // The isFinishing guard stops the close button, the broadcast and onPause from each
        // calling setResult and finish again once closing has begun.
        if (!isFinishing()) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Posts calleeNumber as a form-encoded body. It returns the raw response text on 200, and null
     * on any other code or on an IOException.
     */
    private class ClickToCallTask extends AsyncTask<Void, Void, String> {
        private WeakReference<CallWaitActivity> activityRef;

        ClickToCallTask(CallWaitActivity activity) {
            this.activityRef = new WeakReference<CallWaitActivity>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpURLConnection connectionInstance = (HttpURLConnection) new URL("https://api.example:8080/uCapRestApi/api/v1.0/call/clicktocall").openConnection();
                connectionInstance.setConnectTimeout(5000);
                connectionInstance.setReadTimeout(5000);
                connectionInstance.setRequestMethod("POST");
                connectionInstance.setRequestProperty("Cache-Control", "no-cache");
                connectionInstance.setRequestProperty("Accept", "application/json");
                connectionInstance.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());
                connectionInstance.setDoOutput(true);
                connectionInstance.setDoInput(true);

                Map<String, Object> data = new LinkedHashMap<>();
                // The LinkedHashMap keeps insertion order, so the body's fields appear in the
                // order they are put.
                data.put("calleeNumber", phoneNumber);

                StringBuilder sbParams = new StringBuilder();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (sbParams.length() != 0) {
                        sbParams.append('&');
                    }
                    sbParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sbParams.append('=');
                    // Both name and value are URL-encoded, so a number such as +15550100 is sent
                    // as calleeNumber=%2B15550100.
                    sbParams.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }

                byte[] postDataBytes = sbParams.toString().getBytes("UTF-8");
                OutputStream os = connectionInstance.getOutputStream();
                os.write(postDataBytes);
                os.flush();

                // getResponseCode completes the request and blocks until the status line arrives,
                // bounded by the 5-second connect and read timeouts.
                int responseCode = connectionInstance.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connectionInstance.getInputStream();
                    int nRead;
                    byte[] chunk = new byte[1024];
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // Copies the body in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    while ((nRead = is.read(chunk, 0, chunk.length)) != -1) {
                        buffer.write(chunk, 0, nRead);
                    }
                    connectionInstance.disconnect();

                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    return new String(buffer.toByteArray());
                } else {
                    Logger.logError("responseCode : " + responseCode);
                    connectionInstance.disconnect();
                }
            } catch (IOException ignored) {
            }
            // Reached on a non-200 code, or after an IOException, which is swallowed without
            // logging.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.logError("ClickToCallRequestToServerAsyncTask : " + result);

            // A null result marks failure, and the toast is shown only if the activity is still
            // reachable through the weak reference.
            if (result == null) {
                callStarted = false;
                CallWaitActivity activity = activityRef.get();
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_request_call_process);
                }
            } else {
                // Any non-null body counts as a started call, even an empty one.
                callStarted = true;
            }
        }
    }
}
