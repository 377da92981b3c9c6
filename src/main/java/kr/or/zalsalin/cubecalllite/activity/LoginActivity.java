/*
 * Drives the login screen. It first asks for the call-log permission, then either renews stored
 * tokens silently or waits for the user to submit an ID and password. Both paths post form-encoded
 * OAuth token requests on background tasks. A successful reply fills the application's LoginModel,
 * saves encrypted tokens and line numbers to preferences, and starts the version query. The
 * version reply decides between going straight to the main tabs and offering an update, whose APK
 * is downloaded into the cache, checked against this app's package name and signatures, and handed
 * to the installer.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.model.LoginModel;

import app.state.AppState;

import org.json.JSONException;
import org.json.JSONObject;

import util.KeyboardUtils;
import util.Logger;
import util.PermissionUtils;
import util.PrefsUtil;
import util.StringCrypto;
import util.StringUtils;
import util.ToastUtils;

/**
 * 로그인 정보를 입력하는 액티비티로 로그인을 관리한다.
 * 로그인 후 서버의 버전 정보를 확인하고 업데이트를 안내한다.
 */
public class LoginActivity extends AppCompatActivity {

    //Custom Fields
    private boolean loginInProgress;
    /**
     * Covers the form during auto-login and login requests; the failure handlers set it back to
     * GONE.
     */
    private RelativeLayout splashLayout;
    private Button loginButton;
    private EditText loginIdInput;
    private EditText loginPasswordInput;
    private CheckBox autoLoginCheck;
    /**
     * versionName of the installed package, read in onCreate and compared with serverVersion.
     */
    private String localVersion;
    /**
     * Version reported by the server, or "1.0.0" when the reply's value was empty.
     */
    private String serverVersion;

    /**
     * APK location from the version reply, used by the update dialog's download.
     */
    private String appUrl;
    private String storedAccessToken;
    private CubeCallLiteApplication app;

    /**
     * Stores the reported version, falling back to "1.0.0" when it is empty, and routes on it. An
     * identical string goes to the main screen, a positive StringUtils.compareVersions(server,
     * local) result offers the update dialog, and any other result also goes to main. For example,
     * a local "1.0.0" with an empty server version matches and skips the dialog. VersionInfoTask
     * calls this only after it has set appUrl.
     */
    private void checkServerVersion(String serverVersion) {
        if (StringUtils.isEmpty(serverVersion)) {
            this.serverVersion = "1.0.0";
        } else {
            this.serverVersion = serverVersion;
        }

        boolean versionCheck = localVersion.equals(this.serverVersion);
        if (!versionCheck) {
            Logger.logDebug("localVersion : " + localVersion + " serverVersion : " + this.serverVersion);
            if (StringUtils.compareVersions(this.serverVersion, localVersion) > 0) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
                String message = getString(R.string.updateMessage, serverVersion);

                alert_confirm.setTitle(getString(R.string.update))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();                    //닫기
                                        // Downloads from appUrl, which VersionInfoTask set before
                                        // calling this method. The choice dialog is dismissed
                                        // first, so only the progress dialog is left on screen.
                                        new ApkDownloadTask(LoginActivity.this).execute(appUrl);
                                    }
                                });

                alert_confirm.setCancelable(true);
                alert_confirm.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Declining the update still lets the user in on the installed
                                // version.
                                goToMain();
                            }
                        });


                final Dialog dialog = alert_confirm.create();

                // getWindow can return null, so the dim flag is cleared only when a window exists.
                // The dialog then shows over the splash without darkening it.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                // show throws BadTokenException when the activity's window is no longer valid, for
                // example if the activity was finished while the version request ran. In that case
                // the activity is simply closed.
                try {
                    //실제 에러 발생 부분
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    finish();
                }

            } else {
                goToMain();
            }
        } else {
            goToMain();
        }
    }

    /**
     * Accepts a downloaded APK only when its package name equals this app's and its signature
     * array is non-empty and equal, element by element and in order, to the installed package's
     * signatures. A file that cannot be parsed gives a null archive and so false.
     * NameNotFoundException for this app's own package also yields false.
     */
    private boolean isSameAppAndSigner(String apkPath) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null
                    && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the main tabs once AppState.initialized is true and re-checks every 1000 ms until
     * then. The retry holds the activity only weakly and stops if the activity was collected or is
     * finishing, so a closed screen never launches the main tabs later.
     */
    private void goToMain() {
        if (AppState.initialized) {
            startActivity(new Intent(this, MainTabActivity.class));
            // finish removes the login screen, so Back from the main tabs does not return here.
            finish();
        } else {

            final WeakReference weakActivity = new WeakReference(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginActivity activity = (LoginActivity) weakActivity.get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.goToMain();
                    }
                }
            }, 1000);
        }

    }

    /**
     * Wires the form, then picks the start mode. With auto-login enabled and both encrypted tokens
     * stored, it shows the splash and renews the tokens. Otherwise it hides the splash and wires
     * the auto-login checkbox. It runs only after READ_CALL_LOG is granted.
     */
    private void setupViews() {
        //Initialize View & Click Listener
        splashLayout = findViewById(R.id.splashs);

        loginButton = findViewById(R.id.login_button);
        // The listener reads loginIdInput and loginPasswordInput, which are assigned just below.
        // This works because a click can only arrive after setupViews returns.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The ID is trimmed only for this emptiness test, so blanks alone count as empty.
                // The ID and password themselves are sent untrimmed.
                if (StringUtils.isEmpty(loginIdInput.getText().toString().trim())) {
                    ToastUtils.showToast(R.string.input_your_id);
                } else if (StringUtils.isEmpty(loginPasswordInput.getText().toString())) {
                    ToastUtils.showToast(R.string.input_your_password);
                } else {
                    // loginInProgress drops repeated taps while a request is pending; the
                    // onPostExecute of LoginTask and of TokenValidationTask clears it. The serial
                    // executor runs these tasks one after another.
                    if (!loginInProgress) {
                        loginInProgress = true;
                        new LoginTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, loginIdInput.getText().toString(), loginPasswordInput.getText().toString());
                    }
                }
            }
        });


        loginIdInput = findViewById(R.id.login_id);
        loginPasswordInput = findViewById(R.id.login_password);

        // Tapping the background dismisses the soft keyboard.
        findViewById(R.id.login_bg_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(LoginActivity.this);
            }
        });

        // Auto-login needs all three conditions: the saved checkbox state and non-empty stored
        // access and refresh tokens. If either token is empty, the form is used instead.
        if (PrefsUtil.getBoolean("login_auto_check", false)
                && StringUtils.isNotEmpty(PrefsUtil.getString("stored_access_token", ""))
                && StringUtils.isNotEmpty(PrefsUtil.getString("stored_refresh_token", ""))
                ) {

            // Only the splash is shown on this path, and autoLoginCheck stays unassigned because
            // the checkbox is wired only in the else branch below.
            storedAccessToken = StringCrypto.decrypt(PrefsUtil.getString("stored_access_token", ""));
            splashLayout.setVisibility(View.VISIBLE);
            new TokenValidationTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            storedAccessToken = "";
            splashLayout.setVisibility(View.GONE);

            autoLoginCheck = findViewById(R.id.login_auto_check);
            autoLoginCheck.setChecked(PrefsUtil.getBoolean("login_auto_check", false));
            autoLoginCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoLoginCheck.setChecked(autoLoginCheck.isChecked());
                    // The checkbox state is saved on each tap, so it governs the next launch even
                    // if login is never completed.
                    PrefsUtil.putBoolean("login_auto_check", autoLoginCheck.isChecked());
                }
            });
        }

    }

    /**
     * Downloads the update APK into the external cache dir while a horizontal progress dialog
     * blocks the screen, and verifies it with isSameAppAndSigner. It then opens the system
     * installer and registers the file with DownloadManager. The result string is the saved file
     * path, or null on any failure.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        Activity activity;
        ProgressDialog progressDialog;

        public ApkDownloadTask(Activity activity) {
            this.activity = activity;

            // The dialog is built in the constructor, so it already exists when onPreExecute shows
            // it. It cannot be cancelled, so the user waits for the download to end.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(activity.getString(R.string.file_downloading_message));
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            Logger.logError("url = " + sUrl[0]);
            URL url;
            try {
                // A malformed appUrl ends the task with null, which onPostExecute reports as a
                // failed download.
                url = new URL(sUrl[0]);
            } catch (MalformedURLException e) {
                return null;
            }

            InputStream input = null;
            FileOutputStream output = null;

            try {
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length comes from this first connection, and the bytes are then read
                // through url.openStream, which opens another connection. The length is -1 when
                // the server sends none.
                int fileLength = connection.getContentLength();

                input = url.openStream();

                // The millisecond timestamp gives each download a new file name, so an earlier
                // file is not overwritten.
                String fileName = "uCap_" + System.currentTimeMillis();
                Uri localUri = Uri.fromFile(new File(getApplicationContext().getExternalCacheDir(), fileName));
                String downloadPath = localUri.getPath();

                // Uri.getPath can return null; in that case nothing is written and the task fails.
                if (downloadPath == null) {
                    input.close();
                    return null;
                }

                output = new FileOutputStream(downloadPath);

                int count;
                byte data[] = new byte[1024];
                long total = 0;

                // Each chunk publishes the running total and the expected length. For a 3000-byte
                // file read in full 1 KB chunks, the updates are 1024, 2048 and 3000 against a max
                // of 3000.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress update
                    publishProgress((int) total, fileLength);
                    output.write(data, 0, count);
                }

                input.close();
                output.close();

                // Verification happens only after both streams are closed, so the whole file is on
                // disk. A mismatching APK is deleted and reported as a failed download.
                if (!isSameAppAndSigner(downloadPath)) {
                    new File(downloadPath).delete();
                    return null;
                }
                return downloadPath;

            } catch (IOException e) {
                // An I/O error closes whichever streams were opened and falls through to return
                // null.
                try {
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ioe) {
                    Logger.logError(ioe.toString());
                }
            }
            return null;
        }

        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before either branch, so the result toast is not hidden
            // behind it.
            progressDialog.dismiss();
            progressDialog = null;

            if (result == null) {
                ToastUtils.showToast(R.string.file_down_fail_message);
            } else {
                ToastUtils.showToast(R.string.start_installation);
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = new Intent(Intent.ACTION_VIEW)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setDataAndType(FileProvider.getUriForFile(LoginActivity.this,
                            getApplicationContext().getPackageName() + ".fileprovider",
                            new File(result)),
                            "application/vnd.android.package-archive");

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setDataAndType(Uri.parse("file://" + result),
                            "application/vnd.android.package-archive");
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                // The installer starts as a new task. The file is then registered with
                // DownloadManager with its notification flag set to true, so it is listed among
                // the completed downloads.
                activity.startActivity(intent);

                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                if (null != downloadManager) {
                    downloadManager.addCompletedDownload(
                            "A-Call Application",
                            activity.getString(R.string.download_has_been_completed),
                            true,
                            "application/vnd.android.package-archive",
                            result,
                            0,
                            true);
                } else {
                    ToastUtils.showToast(R.string.file_down_fail_message);
                }

                // The activity finishes after any successful download, even when DownloadManager
                // was unavailable.
                activity.finish();

            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The first value is the bytes read so far; the maximum is reset from the second value
            // on every update.
            progressDialog.setProgress(progress[0]);
            progressDialog.setMax(progress[1]);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }


    /**
     * Renews the session silently from the stored refresh token using the refresh_token grant.
     * doInBackground returns the body on HTTP 200 and the string "401" on HTTP 401. It returns
     * null for a missing token, any other status or an I/O error.
     */
    private class TokenValidationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://callserver.example:8080/restapi/oauth/token");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(5 * 1000);
                httpConn.setReadTimeout(5 * 1000);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Accept", "application/json");
                // The client credentials go in an HTTP Basic header as Base64 without line
                // wrapping, because a wrapped value would break the header.
                httpConn.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                // The stored token is decrypted again here; an empty result skips the request and
                // returns null.
                String token = StringCrypto.decrypt(PrefsUtil.getString("stored_refresh_token", ""));
                if (StringUtils.isNotEmpty(token)) {
                    // LinkedHashMap keeps insertion order, so the body is always grant_type, then
                    // refresh_token, then company_code. Each key and value is URL-encoded and the
                    // pairs are joined by '&', e.g. grant_type=refresh_token&refresh_token=...
                    Map<String, Object> postParams = new LinkedHashMap<>();
                    postParams.put("grant_type", "refresh_token");
                    postParams.put("refresh_token", token);
                    postParams.put("company_code", "SAMPLECO");

                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> param : postParams.entrySet()) {
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                    OutputStream outputStream = httpConn.getOutputStream();
                    outputStream.write(postDataBytes);
                    outputStream.flush();

                    int responseCode;
                    if ((responseCode = httpConn.getResponseCode()) == HttpURLConnection.HTTP_OK) { // 정상 응답 200
                        InputStream is = httpConn.getInputStream();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] byteBuffer = new byte[1024];
                        byte[] byteData = null;
                        int nLength = 0;

                        while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            baos.write(byteBuffer, 0, nLength);
                        }

                        byteData = baos.toByteArray();
                        httpConn.disconnect();

                        return new String(byteData);
                    } else {
                        httpConn.disconnect();
                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // 401 is returned as its decimal string so that onPostExecute can tell
                            // a rejected refresh token from a connection failure.
                            return String.valueOf(responseCode);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The flag starts true for any non-null reply, so a 401, a JSON error or an empty
         * access_token all hide the splash and show the login error. Only a fully parsed reply
         * clears it, after starting VersionInfoTask. A null reply means the request got no usable
         * answer, and the activity closes.
         */
        protected void onPostExecute(String result) {
            Logger.logError("TokenValidationAsyncTask : " + (result != null ? "response received" : null));
            loginInProgress = false;
            boolean showToastAndRemainLoginLayout = false;

            if (result != null) {
                // 401 응답이나 응답 처리 실패 시에도 로그인 화면을 다시 보여준다
                showToastAndRemainLoginLayout = true;
                if (!result.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                    KeyboardUtils.hideKeyboard(LoginActivity.this);
                    try {
                        JSONObject j = new JSONObject(result);

                        // getString and getInt throw JSONException for missing keys, so any absent
                        // field abandons the whole update and leaves the flag set.
                        String accessToken = j.getString("access_token");

                        if (StringUtils.isEmpty(accessToken)) {
                            showToastAndRemainLoginLayout = true;
                        } else {

                            KeyboardUtils.hideKeyboard(LoginActivity.this);

                            int userSeq = j.getInt("user_seq");
                            int deptSeq = j.getInt("dept_seq");
                            String lineNumber = j.getString("line_number");
                            String extensionNumber = j.getString("extension_number");
                            String refreshToken = j.getString("refresh_token");

                            // The shared LoginModel is filled before preferences are written.
                            // extension_number is saved only to preferences.
                            LoginModel loginModel = app.getLoginModel();
                            loginModel.setACCESS_TOKEN(accessToken);
                            loginModel.setREFRESH_TOKEN(refreshToken);
                            loginModel.setUSER_SEQ(userSeq);
                            loginModel.setDEPT_SEQ(deptSeq);
                            loginModel.setLINE_NUMBER(lineNumber);

                            // Line breaks are removed from the access token before it is
                            // encrypted, while the refresh token is encrypted as received.
                            PrefsUtil.putString("stored_access_token", StringCrypto.encrypt(accessToken.replaceAll("\r\n|\r|\n", "")));
                            PrefsUtil.putString("stored_refresh_token", StringCrypto.encrypt(refreshToken));
                            PrefsUtil.putString("line_number", lineNumber);
                            PrefsUtil.putString("extension_number", extensionNumber);

                            // The version check runs only once a token is in hand; its reply, not
                            // this task, moves on to the main screen.
                            new VersionInfoTask(LoginActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            showToastAndRemainLoginLayout = false;
                        }
                    } catch (JSONException e) {
                        Logger.logError(e.toString());
                    }
                }
            } else {
                ToastUtils.showToast(R.string.error_server_connection_process);
                finish();
            }

            if (showToastAndRemainLoginLayout) {
                splashLayout.setVisibility(View.GONE);
                ToastUtils.showToast(R.string.error_login_process);
            }
        }
    }

    /**
     * Exchanges the typed ID and password for tokens with the password grant, posting a body built
     * the same way as in TokenValidationTask. doInBackground returns the body only on HTTP 200 and
     * null otherwise, so every failure looks the same to onPostExecute.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The splash covers the form while the request runs; onPostExecute hides it again on
            // failure.
            splashLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://callserver.example:8080/restapi/oauth/token");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(5 * 1000);
                httpConn.setReadTimeout(5 * 1000);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Accept", "application/json");
                httpConn.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                Map<String, Object> postParams = new LinkedHashMap<>();
                postParams.put("grant_type", "password");
                // params[0] and params[1] are the ID and password, in the order the login button
                // passes them.
                postParams.put("username", params[0]);
                postParams.put("password", params[1]);
                postParams.put("company_code", "SAMPLECO");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : postParams.entrySet()) {
                    if (postData.length() != 0) {
                        postData.append('&');
                    }
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                OutputStream outputStream = httpConn.getOutputStream();
                outputStream.write(postDataBytes);
                outputStream.flush();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 정상 응답 200
                    InputStream is = httpConn.getInputStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;

                    while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }

                    byteData = baos.toByteArray();
                    httpConn.disconnect();

                    return new String(byteData);
                }
                httpConn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * A null reply, a JSON error or an empty access_token hides the splash and shows the login
         * error, leaving the user on the form. Unlike in TokenValidationTask, a failure here never
         * closes the activity. On success the model and preferences are filled the same way, and
         * VersionInfoTask decides what happens next.
         */
        protected void onPostExecute(String result) {
            Logger.logError("LoginToServerAsyncTask : " + (result != null ? "response received" : null));
            loginInProgress = false;
            boolean showToastAndRemainLoginLayout = false;
            if (result != null) {
                try {
                    JSONObject j = new JSONObject(result);

                    String accessToken = j.getString("access_token");

                    if (StringUtils.isEmpty(accessToken)) {
                        showToastAndRemainLoginLayout = true;
                    } else {

                        KeyboardUtils.hideKeyboard(LoginActivity.this);

                        int userSeq = j.getInt("user_seq");
                        int deptSeq = j.getInt("dept_seq");
                        String lineNumber = j.getString("line_number");
                        String extensionNumber = j.getString("extension_number");
                        String refreshToken = j.getString("refresh_token");

                        LoginModel loginModel = app.getLoginModel();
                        loginModel.setACCESS_TOKEN(accessToken);
                        loginModel.setREFRESH_TOKEN(refreshToken);
                        loginModel.setUSER_SEQ(userSeq);
                        loginModel.setDEPT_SEQ(deptSeq);
                        loginModel.setLINE_NUMBER(lineNumber);

                        PrefsUtil.putString("stored_access_token", StringCrypto.encrypt(accessToken.replaceAll("\r\n|\r|\n", "")));
                        PrefsUtil.putString("stored_refresh_token", StringCrypto.encrypt(refreshToken));
                        PrefsUtil.putString("line_number", lineNumber);
                        PrefsUtil.putString("extension_number", extensionNumber);

                        new VersionInfoTask(LoginActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                    showToastAndRemainLoginLayout = true;
                }
            } else {
                showToastAndRemainLoginLayout = true;
            }

            if (showToastAndRemainLoginLayout) {
                splashLayout.setVisibility(View.GONE);
                ToastUtils.showToast(R.string.error_login_process);
            }
        }
    }

    /**
     * Fetches the server's current app version with a plain GET and passes its data.ver and
     * data.appUrl on to checkServerVersion. The weak reference only gates the error toasts; the
     * success path calls the outer activity directly.
     */
    private class VersionInfoTask extends AsyncTask<Void, Void, String> {
        private WeakReference<LoginActivity> activityWeakReference;

        VersionInfoTask(LoginActivity context) {
            activityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://callserver.example:8080/restapi/api/v1.0/system/version/SAMPLECO/A");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(5 * 1000);
                httpConn.setReadTimeout(5 * 1000);
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Accept", "application/json");
                httpConn.setDoOutput(false);
                httpConn.setDoInput(true);

                // Only HTTP 200 yields a body. Any other status or an I/O error returns null,
                // which is reported below as a version-info error.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 정상 응답 200
                    InputStream is = httpConn.getInputStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;

                    while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }

                    byteData = baos.toByteArray();
                    httpConn.disconnect();

                    return new String(byteData);
                }
                httpConn.disconnect();
            } catch (IOException e) {
            }

            return null;
        }

        protected void onPostExecute(String result) {
            Logger.logError("VersionInfoRequestToServerAsyncTask : " + result);
            if (result != null) {
                try {
                    JSONObject j = new JSONObject(result);
                    // The reply must look like {"data": {"appUrl": ..., "ver": ...}}. appUrl is
                    // stored before checkServerVersion runs because its update dialog downloads
                    // from it.
                    j = j.getJSONObject("data");
                    appUrl = j.getString("appUrl");
                    String ver = j.getString("ver");
                    checkServerVersion(ver);
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                    // On a failed version request nothing here navigates or hides the splash; only
                    // the toast reports the error.
                    if (activityWeakReference.get() != null) {
                        ToastUtils.showToast(R.string.error_request_version_info_process);
                    }

                }

            } else {
                if (activityWeakReference.get() != null) {
                    ToastUtils.showToast(R.string.error_request_version_info_process);
                }
            }
        }
    }

    /**
     * Reads the installed versionName for the later comparison, then checks READ_CALL_LOG.
     * setupViews runs right away only if the permission is already granted; otherwise
     * onRequestPermissionsResult calls it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the LoginModel that the token tasks fill.
        app = (CubeCallLiteApplication) getApplicationContext();

        if (null != getSupportActionBar()) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_login);

        try {
            localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Request code 6000 must match the check in onRequestPermissionsResult.
        if (PermissionUtils.isPermissionDenied(LoginActivity.this, Manifest.permission.READ_CALL_LOG)) {
            PermissionUtils.requestPermissions(LoginActivity.this, 6000, Manifest.permission.READ_CALL_LOG);
        } else {
            setupViews();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, because only READ_CALL_LOG was requested. An empty array,
        // which occurs when the request is interrupted, counts as denial and closes the app.
        if (requestCode == 6000) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViews();
            } else {
                ToastUtils.showToast(R.string.app_close_because_permisson_denied);
                finish();
            }
        }
    }

}
