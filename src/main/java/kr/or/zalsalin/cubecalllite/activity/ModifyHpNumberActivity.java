/*
 * Lets the user change the mobile number kept in the shared organization profile. On save, it
 * posts the new number to the server and updates the profile only after the server accepts it.
 * onCreate takes the login and organization models from the application object and closes at once
 * if there is no profile. The save item starts UpdateHpNumberTask, whose background POST decides
 * whether onPostExecute writes the number back and returns RESULT_OK or shows an error.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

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

/**
 * 휴대폰 번호 수정 화면
 * 
 */
public class ModifyHpNumberActivity extends AppCompatActivity {
	
	/**
	 * Shared application state: the task reads the access token from loginModel, and a successful
	 * save stores organizationModel back through application.
	 */
	private CubeCallLiteApplication application;
	private LoginModel loginModel;
	private OrganizationModel organizationModel;
	
	// Views
	private EditText hpNumberEdit;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (CubeCallLiteApplication)getApplicationContext();
		loginModel = application.getLoginModel();
		organizationModel = application.getOrganizationModel();
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.modify_hp_number);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 왼쪽에 뒤로가기 버튼 보여주기
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		
		setContentView(R.layout.activity_modify_hp_number);
		
		// Without a profile there is no number to show, so the screen closes before initViews
		// would read from it.
		if (organizationModel == null) {
			finish();
		} else {
			initViews();
		}
	}

	// init Views
	private void initViews() {
		hpNumberEdit = findViewById(R.id.hp_number_edit);
		String hpNumber = organizationModel.getHP_NUMBER();

		if (StringUtils.isNotEmpty(hpNumber)) {
			hpNumberEdit.setText(hpNumber);
		}else{
			hpNumberEdit.setText("");
		}
		findViewById(R.id.clear_hp_number_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// hpNumber is the stored value captured in initViews, so the old number stays
				// visible as a hint after the field is emptied.
				hpNumberEdit.setHint(hpNumber);
				hpNumberEdit.setText("");
			}
		});


	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED, getIntent());
			finish();
			
			return true;
		case R.id.intro_save_btn:
			// Text equal to the stored number sends nothing, so saving an unchanged value is a
			// no-op.
			if (!organizationModel.getHP_NUMBER().equals(hpNumberEdit.getText().toString())) {
				// Disabling the item blocks a second tap while the request is pending.
				item.setEnabled(false);
				String hpNumber = StringUtils.normalizePhoneNumber(hpNumberEdit.getText().toString().trim());

				// The check uses the trimmed, normalized text: a form like 01012345678 (11
				// characters, 010 prefix) is sent, while 0212345678 re-enables the item and shows
				// a toast.
				if (hpNumber.startsWith("010") && hpNumber.length() == 11) {
					// The task receives the field text as typed, not the normalized form;
					// SERIAL_EXECUTOR runs queued tasks one at a time.
					new UpdateHpNumberTask(this, hpNumberEdit.getText().toString()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}else{
					item.setEnabled(true);
					ToastUtils.showToast(R.string.alert_input_correct_hp_number);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 수정한 휴대폰 번호를 서버로 전송하기 위한 AsyncTask
	 * 
	 */
	private class UpdateHpNumberTask extends AsyncTask<Void, Void, String>{
		/**
		 * A weak reference lets a closed screen be collected while the request is pending; UI work
		 * is skipped once it is cleared.
		 */
		private WeakReference<ModifyHpNumberActivity> activityRef;
		// the number to save; the profile takes it once the server has it
		private final String hpNumber;
		
		UpdateHpNumberTask(ModifyHpNumberActivity activity, String hpNumber) {
			activityRef = new WeakReference<>(activity);
			this.hpNumber = hpNumber;
		}

		@Override
		protected String doInBackground(Void... params) {
			try{
				URL url = new URL("https://calls.example:8080/uCapRestApi/api/v1.0/user/hpnumber");
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setRequestMethod("POST");
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestProperty("Accept", "application/json");
				con.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());
				con.setDoOutput(true);
				con.setDoInput(true);
				
				Map<String, String> paraMap = new LinkedHashMap<>();
				paraMap.put("hpNumber", hpNumber);
				
				// Joins URL-encoded key=value pairs with '&'; with the single entry the body is
				// hpNumber= followed by the encoded number.
				StringBuilder builder = new StringBuilder();
				
				for(Map.Entry<String, String> entry : paraMap.entrySet()){
					if(builder.length() != 0){
						builder.append('&');
					}
					
					builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")); // key
					builder.append('=');
					builder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")); // value
				}

				byte[] outputInBytes = builder.toString().getBytes("UTF-8");
				OutputStream os = con.getOutputStream();
				os.write(outputInBytes);
				os.flush();
				
				int responseCode = con.getResponseCode();
				con.disconnect();
				// Only HTTP 200 yields the empty-string success marker; other codes and any
				// IOException end with null.
				switch(responseCode){
				case HttpURLConnection.HTTP_OK: // 연결 성공(사용자 확인 및 리소스 정상 얻음)
					return "";
				}
			}catch(IOException e){

			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Logger.logError("IntroModifyRequestToServerAsyncTask : " + result);

			ModifyHpNumberActivity activity = activityRef.get();
			
			if (result == null) {
				if (activity != null) {
					ToastUtils.showToast(R.string.error_modify_intro);
					// Rebuilding the menu from its resource makes the save item usable again after
					// a failed request.
					invalidateOptionsMenu();
				}
			} else {
				if (activity != null) {
					// The profile changes only after the server accepted the number, and the
					// result goes to the caller before the screen closes.
					organizationModel.setHP_NUMBER(hpNumber);
					application.setOrganizationModel(organizationModel);
					
					ToastUtils.showToast(R.string.success_modify_intro);
					setResult(Activity.RESULT_OK, getIntent());
					activity.finish();
				}
			}
		}
	}
}
