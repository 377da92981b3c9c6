/*
 * Password change screen. It trims three fields and checks each for emptiness and that the new
 * password and its confirmation match. It then posts newPassword and oldPassword as a form body
 * with the stored access token from a background task. On a 200 response it blanks the stored
 * login preferences, starts the app's launch intent in a new task and finishes. Any other outcome
 * shows an error toast and leaves the screen open with its input.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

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

import util.Logger;
import util.PrefsUtil;
import util.StringUtils;
import util.ToastUtils;

public class ChangePasswordActivity extends androidx.appcompat.app.AppCompatActivity {
    private CubeCallLiteApplication app;

    private RelativeLayout splashLayout;

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText newPasswordConfirmInput;
    private Button changeButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        app = (CubeCallLiteApplication) getApplicationContext();
        app.setOrgFlag(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.change_password);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        splashLayout = findViewById(R.id.splashs);
        // The splash overlay in the layout is hidden right away so the form is visible.
        splashLayout.setVisibility(View.GONE);

        oldPasswordInput = findViewById(R.id.old_login_password);
        newPasswordInput = findViewById(R.id.new_login_password);
        newPasswordConfirmInput = findViewById(R.id.new_login_password_confirm);
        changeButton = findViewById(R.id.change_password_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check trims first, so an input of only spaces counts as empty. The checks
                // run in field order, and the first failure shows its toast and stops.
                if (StringUtils.isEmpty(oldPasswordInput.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.current_password_input);
                    return;
                }

                if (StringUtils.isEmpty(newPasswordInput.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.new_password_input);
                    return;
                }

                if (StringUtils.isEmpty(newPasswordConfirmInput.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.new_password_input_confirm);
                    return;
                }

                // Both values are compared after trimming, so "abc " matches "abc", and the
                // trimmed "abc" is what gets sent.
                if (newPasswordInput.getText().toString().trim().equals(newPasswordConfirmInput.getText().toString().trim())) {
                    // The argument order matters, because doInBackground reads args[0] as the new
                    // password and args[1] as the old one.
                    new ChangePasswordTask(ChangePasswordActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            newPasswordInput.getText().toString().trim(),
                            oldPasswordInput.getText().toString().trim());
                } else {
                    ToastUtils.showToast(R.string.not_match_between_new_password_and_new_password_confirm);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the response body on 200, and null on any other code or on an IOException.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {
        private WeakReference<ChangePasswordActivity> activityRef;

        ChangePasswordTask(ChangePasswordActivity activity) {
            this.activityRef = new WeakReference<ChangePasswordActivity>(activity);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.example:8080/uCapRestApi/api/v1.0/user/password");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                // The token is read from the application's login model at request time, on the
                // background thread.
                conn.setRequestProperty("Authorization", "Bearer " + app.getLoginModel().getACCESS_TOKEN());
                conn.setDoOutput(true);
                conn.setDoInput(true);

                Map<String, Object> data = new LinkedHashMap<>();
                data.put("newPassword", args[0]);
                // URLEncoder escapes separators in the values, so a new password "n&w" becomes
                // newPassword=n%26w&oldPassword=... and cannot split the form.
                data.put("oldPassword", args[1]);

                StringBuilder sbParams = new StringBuilder();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (sbParams.length() != 0) {
                        sbParams.append('&');
                    }
                    sbParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sbParams.append('=');
                    sbParams.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }

                byte[] postDataBytes = sbParams.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(postDataBytes);
                os.flush();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    int nRead;
                    byte[] chunk = new byte[1024];
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // Copies the body in 1024-byte chunks until read returns -1.
                    while ((nRead = is.read(chunk, 0, chunk.length)) != -1) {
                        buffer.write(chunk, 0, nRead);
                    }
                    conn.disconnect();

                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    return new String(buffer.toByteArray());
                }
                // On a non-200 code the connection is closed and control falls through to return
                // null.
                conn.disconnect();
            } catch (IOException e) {
                // Failures are only logged at debug level, and the caller just sees null.
                Logger.logDebug(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.logError("ClickToCallRequestToServerAsyncTask : " + result);

            // Any non-null body counts as success, even an empty one.
            if (result != null) {
                // Clear the stored login so the user signs in again with the new password.
                PrefsUtil.putString("login_auto_check", "");
                PrefsUtil.putString("stored_access_token", "");
                PrefsUtil.putString("line_number", "");
                PrefsUtil.putString("extension_number", "");

                // The package manager and startActivity both come from the application context, so
                // FLAG_ACTIVITY_NEW_TASK below is required to start an activity from outside an
                // activity.
                PackageManager pm = app.getPackageManager();

                try {
                    Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
                    if (intent == null) {
                        // A null launch intent is turned into NameNotFoundException so the same
                        // catch logs it, and the screen still finishes.
                        throw new PackageManager.NameNotFoundException();
                    }
                    // CLEAR_TOP removes any activities above the launch activity when it is
                    // already in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NO_USER_ACTION suppresses the onUserLeaveHint callback on the activity being
                    // left.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    app.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logError(e.toString());
                }

                // Calls the enclosing activity's finish through the inner class, whether or not
                // the relaunch succeeded.
                finish();
            } else {
                // Shown for every failure, including timeouts and non-200 codes, and the entered
                // text is kept for another try.
                ToastUtils.showToast(R.string.error_request_changee_password_process);
            }
        }
    }
}
