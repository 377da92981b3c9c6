/*
 * Editor for the organization's intro text. onCreate takes the organization model from the
 * application and finishes at once when there is none; otherwise it fills the field with the
 * current intro. Saving from the menu posts the trimmed text, together with the organization's
 * current IMAGE_FILE value, from a background task. On a 200 response the model is updated and
 * stored back in the application, and the screen closes with RESULT_OK. The back and up actions
 * close it with RESULT_CANCELED.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import java.io.IOException;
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
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import util.Logger;
import util.StringUtils;
import util.ToastUtils;

public class EditIntroActivity extends androidx.appcompat.app.AppCompatActivity {
    private CubeCallLiteApplication app;
    private LoginModel loginModel;
    /**
     * The model is shared with the application. The success path changes its intro and stores it
     * back.
     */
    private OrganizationModel organization;

    private EditText introEdit;

    private void setupIntroView() {
        introEdit = findViewById(R.id.intro_message_edit);

        // Kept as a final local so the clear button can show the old intro as the hint.
        final String intro = organization.getINTRO();
        if (StringUtils.isNotEmpty(intro)) {
            introEdit.setText(intro);
        } else {
            // Without a non-empty intro the field starts blank.
            introEdit.setText("");
        }

        // Clearing keeps the previous intro visible as a hint.
        findViewById(R.id.clear_intro_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introEdit.setHint(intro);
                introEdit.setText("");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (CubeCallLiteApplication) getApplicationContext();
        loginModel = app.getLoginModel();
        organization = app.getOrganizationModel();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.intro);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.activity_edit_intro);

        // Without an organization there is nothing to edit, so the screen closes before any view
        // is wired and setupIntroView never runs.
        if (organization == null) {
            finish();
        } else {
            setupIntroView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.option_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            case R.id.intro_save_btn:
                // Saves only when the untrimmed field differs from the stored intro, so unchanged
                // text sends no request. Because the sent value is trimmed, "Hi " against a stored
                // "Hi" does send "Hi".
                if (!organization.getINTRO().equals(introEdit.getText().toString())) {
                    // Disabled to block repeat saves while the request runs. The failure path
                    // rebuilds the menu, which brings back an enabled item.
                    item.setEnabled(false);
                    new IntroUpdateTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, introEdit.getText().toString().trim());
                }
                break;
            default:
                break;
        }
        // The save case breaks out of the switch, so it also passes through the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an empty string on 200 and null otherwise. The response body is never read.
     */
    private class IntroUpdateTask extends AsyncTask<String, Void, String> {
        private WeakReference<EditIntroActivity> activityRef;

        IntroUpdateTask(EditIntroActivity activity) {
            activityRef = new WeakReference<EditIntroActivity>(activity);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.example:8080/uCapRestApi/api/v1.0/user");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());
                conn.setDoOutput(true);
                conn.setDoInput(true);

                Map<String, Object> data = new LinkedHashMap<>();
                // The current image file value is sent unchanged alongside the new intro.
                data.put("imageFile", organization.getIMAGE_FILE());
                data.put("intro", args[0]);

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

                int responseCode = conn.getResponseCode();
                // Disconnects before checking the code, since no body is needed.
                conn.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return "";
                }
            } catch (IOException ignored) {
            }
            // Reached on a non-200 code, or after an IOException, which is swallowed.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.logError("IntroModifyRequestToServerAsyncTask : " + result);

            EditIntroActivity activity = activityRef.get();
            // Only null means failure, so the empty string from a 200 still counts as success.
            if (result == null) {
                if (activity != null) {
                    ToastUtils.showToast(R.string.error_modify_intro);
                    // Rebuilding the menu re-enables the save item that was disabled before the
                    // request.
                    invalidateOptionsMenu();
                }
            } else {
                if (activity != null) {
                    // Re-reads and trims the field rather than reusing the sent value, so the two
                    // differ only if the text changed during the request.
                    organization.setINTRO(introEdit.getText().toString().trim());
                    app.setOrganizationModel(organization);
                    ToastUtils.showToast(R.string.success_modify_intro);
                    setResult(RESULT_OK, getIntent());
                    // Finishing closes the screen, and the RESULT_OK set just above is what the
                    // caller sees.
                    activity.finish();
                }
            }
        }
    }
}
