/*
 * Shows the installed version name, asks the server for the latest version and download address,
 * and offers an in-app update when the server reports a newer one. onCreate reads the local
 * versionName and starts VersionCheckTask. Its onPostExecute parses data.appUrl and data.ver from
 * the JSON reply and calls checkServerVersion, which sets updateAvailable and has showUpdateButton
 * style the button as active or disabled. Tapping the active button runs ApkDownloadTask with
 * appUrl. The task streams the file into the external cache directory under a progress dialog and
 * keeps it only if its package name and signing set match the installed app. A kept file is handed
 * to the package installer and registered with DownloadManager, and the screen finishes.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;

import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;
import util.StringUtils;
import util.ToastUtils;

/**
 * 버전 체크 처리 클래스
 *
 */
public class VersionInfoActivity extends AppCompatActivity {
    private boolean updateAvailable;//true 면 업데이트 버튼을 보여준다
    private String localVersion;//현재 어플리케이션의 버전 정보
    private String serverVersion;//서버가 알려준 버전 정보

    private CubeCallLiteApplication app;



    /**
     * 업데이트 파일을 내려받을 URL
     */
    private String appUrl;


    TextView oldVersionText;
    private Context context;
    private Button updateButton;




    /**
     * (1) 어플리케이션 버전 체크를 시작
     * (2) 서버로 부터 얻어온 버전 정보로 업데이트 버튼 보여주기
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String>{
        /**
         * Used only before showing error toasts; the success path writes appUrl and calls
         * checkServerVersion on the outer instance directly.
         */
        private WeakReference<VersionInfoActivity> activityRef;

        VersionCheckTask(VersionInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            try{
                URL url = new URL("https://calls.example:8080/uCapRestApi/api/v1.0/system/version/COMPANY/A");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod("GET");

                con.setRequestProperty("Cache-Control", "no-cache");
                con.setRequestProperty("Accept", "application/json");

                con.setDoOutput(false);
                con.setDoInput(true);

                // Only HTTP 200 reads the body; any other code disconnects and returns null, as
                // does an IOException.
                switch(con.getResponseCode()){
                    case HttpURLConnection.HTTP_OK: // 연결 성공(사용자 확인 및 리소스 정상 얻음)
                        // 해당 URL로부터 결과물을 얻어온다.
                        InputStream is = con.getInputStream();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Copies the body in 1024-byte chunks until read returns -1; the bytes are
                        // then decoded with the platform default charset.
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = is.read(bytes, 0, bytes.length)) != -1) {//InputStream을 이용하여 데이터를 읽어들인다
                            byteArrayOutputStream.write(bytes, 0, len);//읽어들인 데이터를 outputStream에 기록
                        }
                        con.disconnect();
                        //읽어들인 binary 데이터를 String으로 만든다.
                        return new String(byteArrayOutputStream.toByteArray());
                }
                con.disconnect();
            }catch(IOException e){

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.logError("CallLogRequestToServerAsyncTask : " + result);

            if(result != null){
                try {
                    // Expects an object whose data member holds the strings appUrl and ver; a
                    // missing member throws JSONException and shows the error toast instead.
                    JSONObject obj = new JSONObject(result);
                    obj = obj.getJSONObject("data");
                    // appUrl is stored before ver is read, so it keeps the new value even when ver
                    // is absent and the toast appears.
                    appUrl   = obj.getString("appUrl");
                    String serVersion  = obj.getString("ver");
                    //Version 비교



                    checkServerVersion( serVersion );

                } catch (JSONException e) {
                    Logger.logError(e.toString());

                    VersionInfoActivity activity = activityRef.get();

                    if(activity != null){
                        ToastUtils.showToast(R.string.error_request_version_info_process);
                    }
                }
            }else{
                VersionInfoActivity activity = activityRef.get();

                if(activity != null){
                    ToastUtils.showToast(R.string.error_request_version_info_process);
                }
            }
        }
    }







    /**
     * Reads appUrl at click time, so the download uses the address from the latest successful
     * check; it is attached only when updateAvailable is true.
     */
    View.OnClickListener updateClickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ApkDownloadTask downLoadTask = new ApkDownloadTask(VersionInfoActivity.this);
            downLoadTask.execute(new String[]{appUrl});
        }
    };

    /**
     * An empty server version becomes 1.0.0. Identical strings never offer an update; otherwise
     * updateAvailable is true only when compareVersions(server, local) returns a positive value.
     */
    private void checkServerVersion(String serVersion) {
        if(StringUtils.isEmpty(serVersion)){
            serverVersion = "1.0.0";
        }else{
            serverVersion = serVersion;
        }

        if (!localVersion.equals(serverVersion)) {// 2.2.0 , 2.3.0 같은 문제
            Logger.logDebug("localVersion : " + localVersion + " serverVersion : " + serverVersion);
            updateAvailable = StringUtils.compareVersions(serverVersion, localVersion) > 0;
        } else {
            updateAvailable = false;
        }
        showUpdateButton();
    }

    /**
     * 서버가 알려주는 버전 정보에 따라 업데이트 버튼 모양과, 동작여부를 결정한다.
     * updateAvailable 이 값에 따라......
     *
     */
    public void showUpdateButton() {

        updateButton = findViewById(R.id.info_update_btn);

        if (updateAvailable) {
            updateButton.setOnClickListener( updateClickListener);

            // Bold and 16dp sizing cover the version text plus the two characters before it. For
            // example, if 2.3.0 starts at index 10, both spans run from 8 up to 15, exclusive.
            String updateStr = getString(R.string.version_check_string_1, serverVersion);
            SpannableString spanStr = new SpannableString(updateStr);
            spanStr.setSpan(new StyleSpan(Typeface.BOLD),
                    updateStr.indexOf(serverVersion) - 2,
                    updateStr.indexOf(serverVersion) + serverVersion.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new AbsoluteSizeSpan(16, true),
                    updateStr.indexOf(serverVersion) - 2,
                    updateStr.indexOf(serverVersion) + serverVersion.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            updateButton.setText(spanStr);
            updateButton.setTextColor(Color.parseColor("#ffffff"));

            Drawable drawable = getResources().getDrawable( R.drawable.btn_login_button);
            updateButton.setBackground(drawable);
        } else {
            // In this branch no click listener is attached, and the button is also disabled.
            updateButton.setEnabled(false);
            updateButton.setText(R.string.version_check_string_2);
            updateButton.setTextColor(Color.parseColor("#333333"));

            Drawable drawable = getResources().getDrawable( R.drawable.btnimg_boxh);
            updateButton.setBackground(drawable);
        }

        // Within this class showUpdateButton runs only from checkServerVersion, so the button is
        // shown only after a reply that parsed.
        updateButton.setVisibility(View.VISIBLE);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        app = (CubeCallLiteApplication) getApplicationContext();
        app.setOrgFlag(true);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.info_title));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 왼쪽에 뒤로가기 버튼 보여주기
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        context = this;

        //현재 버전 정보를 알아낸다
        try {
            // If the package lookup fails, the exception is printed and localVersion stays null.
            localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //버전 정보를 표시해 준다.
        oldVersionText = findViewById(R.id.info_old_version_text);
        oldVersionText.setText(getString(R.string.version_text_theme, localVersion));
        //업데이트 버튼 얻기
        updateButton = findViewById(R.id.info_update_btn);


        // Queued on the serial executor, so it waits behind any other AsyncTask already using it.
        new VersionCheckTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    } // end onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * 업데이트 버튼을 클릭했을떄 처리 모듈
     *
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer,String>{

        /**
         * Held strongly, for the install intent and finish in onPostExecute.
         */
        Activity activity;
        ProgressDialog progressDialog;


        public ApkDownloadTask(Activity activity) {
            this.activity=activity;
            // The dialog cannot be cancelled; onPreExecute shows it and onProgressUpdate sets its
            // progress and maximum.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(activity.getString(R.string.file_downloading_message));
            progressDialog.setCancelable(false);
        }


        @Override
        protected String doInBackground(String... urlStrings) {
            URL myUrl;

            //URL 객체를 만든다.
            Logger.logError("url = " + urlStrings[0]);
            try {
                // Only the first argument is used; a malformed appUrl ends the task with null,
                // which shows the failure toast.
                myUrl = new URL(urlStrings[0]);
            } catch (MalformedURLException e1) {
                return null;
            }

            //내부 임시 데이터 파일명
            Uri bufferFile=null;
            File bufferFileTempFile;


            InputStream myInput = null;
            FileOutputStream myOutput = null;
            long total = 0;

            try {
                //URL에 연결한다.
                URLConnection connection = myUrl.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();

                //URL의 데이터를 읽어들일 InputStream을 얻어낸다.
                myInput = myUrl.openStream();

                //데이터를 임시로 저장할 파일명을 임의로 설정한다.
                bufferFileTempFile = new File(getApplicationContext().getExternalCacheDir(),"uCap_"+String.valueOf(System.currentTimeMillis()));
                bufferFile = Uri.fromFile(bufferFileTempFile);
                String outFileName = bufferFile.getPath();

                /*
                 * File 객체를 만들기 위해서는 String type의 path가 필요한데
                 * Uri.getPath()로 값을 추출해낸다
                 *
                 */
                if ((bufferFile != null) && (outFileName != null)) {
                    //outFileName에 해당하는 파일을 만든다
                    myOutput = new FileOutputStream(outFileName);
                } else {
                    myInput.close();
                    return null;
                }

                byte[] buffer = new byte[1024];//데이터를 일정 크기씩 읽어서 OutputStream에 입력하기 위해 byte[]를 세팅한다.

                int sizeLength = 0;//읽어들인 데이터 크기
                while ((sizeLength = myInput.read(buffer)) != -1)//읽어들일 데이터가 있으면..
                {
                    // total is the running byte count, and progress is published before each chunk
                    // is written. For example, after two full reads of a 10000-byte file the
                    // dialog shows 2048 of 10000.
                    total += sizeLength;
                    publishProgress((int) total, fileLength);
                    //다운로드된 네트워크의 데이터를 파일에 기록한다.
                    myOutput.write(buffer, 0, sizeLength);
                }

                //스트림을 닫는다.
                myInput.close();
                myOutput.close();

                //내려받은 패키지가 현재 애플리케이션과 같은 패키지명, 같은 서명인지 확인한다.
                if (!hasSameSignatures(outFileName)) {
                    // A package or signature mismatch deletes the file and returns null, so no
                    // installer is launched.
                    bufferFileTempFile.delete();
                    return null;
                }

                //다운로드한 파일명(로컬명)을 리턴한다.
                return bufferFile.getPath();
            } catch (IOException e) {
            }

            // Reached only after an IOException; it closes whichever streams were opened, and the
            // method returns null.
            try {
                if (myInput != null)
                    myInput.close();
                if (myOutput != null)
                    myOutput.close();
            } catch (IOException e2) {
                Logger.logError(e2.toString());
            }

            return null;
        }


        /**
         * True only when the archive parses, declares this app's package name, and has a signature
         * set equal to the installed app's. Both arrays become HashSets, so order and duplicates
         * do not matter. A null or empty array on either side, or a failed lookup, gives false.
         */
        private boolean hasSameSignatures(String archivePath) {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                return new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }


        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed in both outcomes, before the result is examined.
            progressDialog.dismiss();
            progressDialog=null;

            if(result!=null){
                ToastUtils.showToast(R.string.start_installation);

                //ACTION_VIEW 를 활용해 애플리케이션 설치
                Intent installIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setDataAndType(FileProvider.getUriForFile(VersionInfoActivity.this,
                                    getApplicationContext().getPackageName() + ".fileprovider",
                                    new File(result)), "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    installIntent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataAndType(Uri.parse("file://"+result),  "application/vnd.android.package-archive");
                }
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivity(installIntent);

                /*
                 * 다운로드 메니저에 추가하여 Tracking 용도로 사용함
                 */
                // 다운로드 완료된 파일을 다운로드메니저에 추가하여 추적
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                if (manager != null) {
                    // Registers the finished file in the system downloads list. It passes the file
                    // as media-scannable, with the package archive MIME type, the local path and a
                    // length of 0, and asks for a completion notification.
                    manager.addCompletedDownload(
                            "Sample Call Application"
                            , activity.getString(R.string.download_has_been_completed)
                            , true
                            , "application/vnd.android.package-archive"
                            , result
                            , 0L
                            , true);
                }

                // The screen closes right after the installer is started.
                activity.finish();

            }else{
                ToastUtils.showToast(R.string.file_down_fail_message);
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            //업데이트 정보를 표시한다.
            progressDialog.setProgress(values[0]);
            progressDialog.setMax(values[1]);
            progressDialog.show();

        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears before any byte is read, with progress at zero.
            progressDialog.show();
        }
    }



}
