/*
 * Shows one organization member's profile from the application-held OrganizationModel and, when it
 * belongs to the logged-in user, lets them change the photo, intro and mobile number. The photo
 * path runs from the source dialog to onActivityResult, which resolves a local file path or first
 * copies remote or "mediakey" content through DownloadImageTask. uploadImage then downsamples the
 * image, posts it as multipart and reads back a "url". UploadProfileTask posts that url with the
 * intro, and on success writes it into the model and rebinds the views. onCreate must run first
 * because it sets app, loginModel, organizationModel and glideManager, which every later step
 * reads; tempImageFile links a launched camera capture to its result.
 */
package kr.or.zalsalin.cubecalllite.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;
import kr.or.zalsalin.cubecalllite.model.LoginModel;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import util.BitmapUtils;
import util.Logger;
import util.PermissionUtils;
import util.StringUtils;
import util.ToastUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ProfileViewActivity extends AppCompatActivity {

	/**
	 * The activity itself, assigned in onCreate; the permission check and the content resolver in
	 * DownloadImageTask read it.
	 */
	private Context context;
	/**
	 * Camera output file, set just before a capture with EXTRA_OUTPUT is launched. While it is
	 * non-null, an OK result for either picture request code uploads this file instead of reading
	 * the intent data; it is cleared after use or when a capture is cancelled.
	 */
	public File tempImageFile = null;

	/**
	 * The profile being shown, taken from the application in onCreate and reloaded after the edit
	 * screens return; a new image URL is written into it and then pushed back to the application.
	 */
	private OrganizationModel organizationModel;

	public RequestManager glideManager;
	private CubeCallLiteApplication app;
	private LoginModel loginModel;


	/**
	 * Copies an image from a "mediakey" content URI or from a URL into a local file and passes the
	 * path to uploadImage on the main thread; a null result makes uploadImage return at once.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
		/**
		 * Built in the constructor so onPreExecute can show it; onPostExecute sets it to null, so
		 * an instance serves only one run.
		 */
		ProgressDialog progressDialog = null;

		public DownloadImageTask() {
			progressDialog = new ProgressDialog(ProfileViewActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.image_down_message));
			progressDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String linkUrl = params[0];
			// Links holding "mediakey" are opened through the content resolver and copied to the
			// external storage root under a time-stamped name; no progress is published on this
			// branch, so the dialog is dismissed first.
			if (linkUrl.contains("mediakey")) {
				progressDialog.dismiss();
				Uri uri = Uri.parse(linkUrl);
				try {
					InputStream fis = context.getContentResolver().openInputStream(uri);
					if (fis != null) {
						File fileCacheItem = new File(Environment.getExternalStorageDirectory(), "tmp_" + System.currentTimeMillis() + ".jpg");

						OutputStream out = new FileOutputStream(fileCacheItem.getCanonicalPath());
						// The copy uses a 1 KiB buffer, and read returns -1 at end of stream.
						byte[] buf = new byte[1024];
						int len;
						try {
							while ((len = fis.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
							// Returning inside the try still runs the finally block, so both
							// streams are flushed and closed before the path reaches
							// onPostExecute.
							return fileCacheItem.getCanonicalPath();
						} catch (IOException e) {
							Logger.logError(e.toString());
						} finally {
							try {
								out.flush();
								out.close();
								fis.close();
							} catch (IOException e) {
								Logger.logError(e.toString());
							}
						}

					}
				} catch (IOException e) {
					Logger.logError(e.toString());
				}

				return null;
			}

			// Any other value must be an absolute URL; a malformed one yields null.
			URL fileUrl = null;
			try {
				fileUrl = new URL(params[0]);
			} catch (MalformedURLException e) {
				return null;
			}
			InputStream is = null;
			FileOutputStream fileOutput = null;
			try {
				URLConnection connection = fileUrl.openConnection();
				connection.connect();
				// Taken from the response header; it can be -1 when the server sends no length,
				// and it becomes the dialog's maximum.
				int lengthOfFile = connection.getContentLength();

				is = fileUrl.openStream();

				long total = 0;
				// The file has no extension and goes into the app's external cache directory.
				String fileName = "uCap_" + System.currentTimeMillis();
				Uri uri = Uri.fromFile(new File(getApplicationContext().getExternalCacheDir(), fileName));
				// With no usable path the opened input is closed and null is returned.
				if (uri == null || uri.getPath() == null) {
					if (is != null) {
						is.close();
					}
					return null;
				} else {
					fileOutput = new FileOutputStream(uri.getPath());

					byte[] buffer = new byte[1024];
					int len;

					while ((len = is.read(buffer)) != -1) {
						total += len;
						// Publishes cumulative bytes and the total, for example 1024, 2048 and
						// then 3000 for a 3000-byte file with a maximum of 3000.
						publishProgress((int) total, lengthOfFile);
						fileOutput.write(buffer, 0, len);
					}
					is.close();
					fileOutput.close();

					return uri.getPath();
				}
			} catch (IOException e) {
				// On any I/O failure, whichever streams were opened are closed, and null signals
				// failure to onPostExecute.
				try {
					if (is != null) {
						is.close();
					}
					if (fileOutput != null) {
						fileOutput.close();
					}
				} catch (IOException e1) {
					Logger.logError(e1.toString());
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			uploadImage(result);
			progressDialog.dismiss();
			progressDialog = null;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Progress is set before the maximum on every update, and show is called each time so
			// the dialog stays visible.
			progressDialog.setProgress(values[0]);
			progressDialog.setMax(values[1]);
			progressDialog.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
	}

	/**
	 * Posts the new image URL, or "" to fall back to the default image, together with the current
	 * intro as form fields to the user endpoint. The activity is held only weakly, so a closed
	 * screen is neither updated nor shown a toast.
	 */
	private class UploadProfileTask extends AsyncTask<String, Void, String> {
		private String imageUrl;

		private WeakReference<ProfileViewActivity> activityRef;

		UploadProfileTask(ProfileViewActivity context) {
			activityRef = new WeakReference<ProfileViewActivity>(context);
		}

		@Override
		protected String doInBackground(String... strings) {
			// Kept in a field so onPostExecute can write the same URL into the model.
			imageUrl = strings[0];
			String response = null;
			try {
				URL url = new URL("https://profile-api.example:8080/uCapRestApi/api/v1.0/user");
				HttpURLConnection conn = null;
				OutputStream os;
				int responseCode;
				try {
					conn = (HttpURLConnection) url.openConnection();
					// Connect and read timeouts of 5 seconds surface as IOException, which turns
					// into a null result.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setRequestProperty("Accept", "application/json");
					// The bearer token is read from loginModel when the task runs.
					conn.setRequestProperty("Authorization", "Bearer " + loginModel.getACCESS_TOKEN());
					conn.setDoOutput(true);
					conn.setDoInput(true);

					// LinkedHashMap keeps the field order imageFile, then intro.
					Map<String, String> params = new LinkedHashMap<String, String>();
					params.put("imageFile", imageUrl);
					params.put("intro", organizationModel.getINTRO());

					StringBuilder sbParams = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						// '&' goes only between pairs; for an empty image URL and the intro "Hi
						// there" the body is imageFile=&intro=Hi+there. String.valueOf turns a
						// null intro into the text null.
						if (sbParams.length() != 0) {
							sbParams.append('&');
						}
						sbParams.append(URLEncoder.encode(param.getKey(), "UTF-8"));
						sbParams.append('=');
						sbParams.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
					}
					byte[] postDataBytes = sbParams.toString().getBytes("UTF-8");

					os = conn.getOutputStream();
					os.write(postDataBytes);

					os.flush();

					// The response body is never read; only HTTP 200 gives "", and any other code
					// or an I/O error gives null.
					responseCode = conn.getResponseCode();
					conn.disconnect();
					response = "";
					if (responseCode == HttpURLConnection.HTTP_OK) {
					} else {
						response = null;
					}
				} catch (IOException e) {
					response = null;
				}
			} catch (MalformedURLException e2) {
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			ProfileViewActivity activity;
			Logger.logError("IntroModifyRequestToServerAsyncTask : " + response);
			if (response == null) {
				activity = activityRef.get();
				if (activity != null) {
					ToastUtils.showToast(R.string.image_send_fail_message);
					return;
				}

				return;
			}

			activity = this.activityRef.get();
			if (activity != null) {
				organizationModel.setIMAGE_FILE(imageUrl);
				app.setOrganizationModel(organizationModel);
				bindProfile();
				return;
			}
		}
	}

	/**
	 * Fills every view from organizationModel and picks the own-profile or other-profile layout by
	 * comparing USER_SEQ with the logged-in user's. It is rerun after each change, so it sets all
	 * texts and listeners again each time.
	 */
	private void bindProfile() {
		String imageUrl = organizationModel.getIMAGE_FILE();
		// Only URLs starting with "http" are loaded through Glide; an empty value, as left by a
		// reset, shows the no-photo drawable.
		if(StringUtils.isNotEmpty(imageUrl) && imageUrl.startsWith("http")){
			ImageView imageView = findViewById(R.id.user_profile);

			// RESOURCE disk caching keeps the decoded, center-cropped result rather than the
			// source bytes.
			RequestOptions options = new RequestOptions()
							.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
							.centerCrop();
			glideManager.load(imageUrl).apply(options).into(imageView);
		} else {
			((ImageView) findViewById(R.id.user_profile)).setImageResource(R.drawable.img_nophoto);
		}

		ImageView modifyButton = findViewById(R.id.profile_modify_button);
		RelativeLayout introLayout = findViewById(R.id.my_profile_intro_layout);
		final RelativeLayout hpNumberLayout = findViewById(R.id.my_profile_hp_number_layout);
		RelativeLayout profileBackground = findViewById(R.id.profile_bg);
		LinearLayout infoLayout = findViewById(R.id.my_profile_info_layout);
		LinearLayout otherLayout = findViewById(R.id.profile_other_layout);
		boolean myProfile = false;

		if(organizationModel.getUSER_SEQ() == loginModel.getUSER_SEQ()){
			myProfile = true;
		}

		String userName = organizationModel.getUSER_NAME();
		String gradeName = organizationModel.getGRADE();
		String deptName = organizationModel.getDEPT_NAME();
		String introMessage = organizationModel.getINTRO();
		final String officeNumber = organizationModel.getLINE_NUMBER();
		final String hpNumber = organizationModel.getHP_NUMBER();
		final String mailAddress = organizationModel.getEMAIL();

		// Missing values are written as empty text so values from a previous bind do not remain.
		if(StringUtils.isNotEmpty(userName))
			((TextView) findViewById(R.id.user_name)).setText(userName);
		else
			((TextView) findViewById(R.id.user_name)).setText("");

		if (StringUtils.isNotEmpty(gradeName))
			((TextView) findViewById(R.id.user_grade)).setText(gradeName);
		else
			((TextView) findViewById(R.id.user_grade)).setText("");

		if (StringUtils.isNotEmpty(deptName))
			((TextView) findViewById(R.id.dept_name)).setText(deptName);
		else
			((TextView) findViewById(R.id.dept_name)).setText("");

		if (myProfile) {
			modifyButton.setVisibility(View.VISIBLE);
			modifyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Storage permission is needed before the source dialog; request code 2000
					// returns to onRequestPermissionsResult, which opens the dialog once it is
					// granted.
					if (PermissionUtils.isPermissionDenied(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionUtils.requestPermissions(ProfileViewActivity.this, 2000, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					} else {
						showImageSourceDialog();
					}
				}
			});

			introLayout.setVisibility(View.VISIBLE);
			introLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ProfileViewActivity.this, EditIntroActivity.class);
					// Results for 4096 and, below, 8192 reload the model from the application and
					// rebind.
					startActivityForResult(intent, 4096);
				}
			});

			hpNumberLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ProfileViewActivity.this, ModifyHpNumberActivity.class);
					startActivityForResult(intent, 8192);
				}
			});

			infoLayout.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			profileBackground.setVisibility(View.GONE);

			if (StringUtils.isNotEmpty(introMessage))
				((TextView) findViewById(R.id.intro_message)).setText(introMessage);
			else
				((TextView) findViewById(R.id.intro_message)).setText("");

			if (StringUtils.isNotEmpty(officeNumber)) {
				((TextView) findViewById(R.id.office_phone_number)).setText(officeNumber);
			} else {
				((TextView) findViewById(R.id.office_phone_number)).setText("");
			}

			if (StringUtils.isNotEmpty(hpNumber)) {
				((TextView) findViewById(R.id.mobile_phone_number)).setText(hpNumber);
			} else {
				((TextView) findViewById(R.id.mobile_phone_number)).setText("");
			}

			if (StringUtils.isNotEmpty(mailAddress))
				((TextView) findViewById(R.id.email)).setText(mailAddress);
			else
				((TextView) findViewById(R.id.email)).setText("");

		} else {
			modifyButton.setVisibility(View.GONE);
			introLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			otherLayout.setVisibility(View.VISIBLE);
			profileBackground.setVisibility(View.VISIBLE);

			if (StringUtils.isNotEmpty(introMessage))
				((TextView) findViewById(R.id.profile_other_intro)).setText(introMessage);
			else
				((TextView) findViewById(R.id.profile_other_intro)).setText("");

			if (StringUtils.isNotEmpty(officeNumber)) {
				((TextView) findViewById(R.id.profile_other_office)).setText(officeNumber);
				// Call buttons get a listener only when their number is present; the numbers are
				// final so the listeners can capture them.
				findViewById(R.id.call_office_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ProfileViewActivity.this, CallWaitActivity.class);
						intent.putExtra("extra_phone_number", officeNumber);
						startActivity(intent);
					}
				});
			} else {
				((TextView) findViewById(R.id.profile_other_office)).setText("");
			}


			if (StringUtils.isNotEmpty(hpNumber)) {
				((TextView) findViewById(R.id.profile_other_hp)).setText(hpNumber);
				findViewById(R.id.call_hp_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ProfileViewActivity.this, CallWaitActivity.class);
						intent.putExtra("extra_phone_number", hpNumber);
						startActivity(intent);
					}
				});
			} else {
				((TextView) findViewById(R.id.profile_other_hp)).setText("");
			}

			if (StringUtils.isNotEmpty(mailAddress)) {
				((TextView) findViewById(R.id.profile_other_mail)).setText(mailAddress);
				findViewById(R.id.send_mail_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
						// ACTION_SEND with type message/rfc822 and the address in EXTRA_EMAIL,
						// offered through a chooser.
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
					}
				});
			} else {
				((TextView) findViewById(R.id.profile_other_mail)).setText("");
			}
		}


		// The close button is wired in both layouts.
		findViewById(R.id.profile_close_buton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileViewActivity.this.finish();
			}
		});
	}


	/**
	 * Items map by index: 0 opens the gallery, 1 the camera and 2 resets to the default image.
	 * Index 2 is reached only when the chosen array has a third item.
	 */
	private void showImageSourceDialog() {
		int select_method = R.array.select_method_get_photo_with_del;

		// The delete option is offered only when a remote profile image is set
		if (organizationModel == null ||
				organizationModel.getIMAGE_FILE() == null ||
				organizationModel.getIMAGE_FILE().length() <= 4 ||
				!organizationModel.getIMAGE_FILE().startsWith("http")) {
			select_method = R.array.select_method_get_photo;
		}



		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_title);
		builder.setItems(select_method, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent;
				Intent cameraIntent;
				switch (i) {
					case 0:
						// Gallery picks return under request code 4629.
						intent = new Intent(Intent.ACTION_PICK);
						Logger.logDebug(">> Edit ImageMask menu ACTION_PICK");
						intent.setType("vnd.android.cursor.dir/image");
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						startActivityForResult(intent, 4629);
						return;
					case 1:
						Logger.logDebug(">> Edit ImageMask menu ACTION_IMAGE_CAPTURE");
						cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Logger.logError("Build.MODEL : " + Build.MODEL);
						// For other models the capture is written to a named file under an
						// app-name folder in external storage. For models with this prefix it is
						// launched without EXTRA_OUTPUT, so tempImageFile stays null and the
						// result is read from the intent data.
						if (!Build.MODEL.startsWith("SHV-E300")) {
							String fileName = "ucap_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
							File fileDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
							boolean isDirOrCreated = true;
							if (!fileDir.exists()) {
								// If the folder cannot be created, nothing is launched.
								isDirOrCreated = fileDir.mkdir();
							}
							if (isDirOrCreated) {
								Uri uri;
								tempImageFile = new File(fileDir, fileName);
								// From Android N on, a FileProvider content URI with the authority
								// package name plus ".fileprovider" and a read grant is used;
								// before that, a plain file URI.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(ProfileViewActivity.this, getApplicationContext().getPackageName() + ".fileprovider", tempImageFile);
									cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								} else {
									uri = Uri.fromFile(tempImageFile);
								}
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								startActivityForResult(cameraIntent, 4630);
								return;
							}
							return;
						}
						cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						startActivityForResult(cameraIntent, 4630);
						return;
					case 2:
						// The reset skips the file upload and posts an empty image URL; on success
						// IMAGE_FILE becomes "" and bindProfile shows the placeholder.
						Logger.logDebug(">> Edit ImageMask menu Default image");
						(new UploadProfileTask(ProfileViewActivity.this)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{""});
						return;
					default:
						return;
				}
			}
		});
		builder.create().show();
	}


	/**
	 * Runs a new DownloadImageTask on AsyncTask's default executor.
	 */
	public void downloadImage(String url) {
		new DownloadImageTask().execute(url);
	}

	/**
	 * Expects the main thread: decoding and re-encoding run on the caller's thread and only the
	 * upload is queued; a null or empty path is ignored.
	 */
	public void uploadImage(String path) {
		if (StringUtils.isEmpty(path)) {
			return;
		}

		File file = new File(path);

		int width;
		int height;
		// The screen size bounds the decoded image, falling back to 1080 by 1920 without a window
		// manager.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		} else {
			width = 1080;
			height = 1920;
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions into outWidth and outHeight.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int outWidth = opts.outWidth;
			int outHeight = opts.outHeight;
			// For a 4000 by 3000 image on a 1080 by 1920 screen: 4000/1080 is 3 and 3000/1920 is
			// 1, so 3; both sides are at least the screen size, so max(3, 2) stays 3, and the
			// decoder uses the power of two at or below it, 2. An 800 by 600 image is smaller in
			// one dimension, so scale 0 decodes at full size.
			int scale = Math.max(outWidth / width, outHeight / height);

			if (outWidth < width || outHeight < height) {
				scale = 0;
			} else {
				scale = Math.max(scale, 2);
			}

			opts.inSampleSize = scale;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inPurgeable = true;

			// EXIF rotation is applied after the sampled decode.
			int imageRotation = BitmapUtils.getExifRotation(path);
			Bitmap selectedBitmap = BitmapUtils.rotateBitmap(BitmapFactory.decodeFile(path, opts), imageRotation);

			// When the rotated bitmap still exceeds the screen in either dimension, its shorter
			// side is passed as the scale value; otherwise it is left as it is.
			if (selectedBitmap.getWidth() > width || selectedBitmap.getHeight() > height) {
				scale = Math.min(selectedBitmap.getWidth(), selectedBitmap.getHeight());
			} else {
				scale = 0;
			}

			if (scale != 0) {
				selectedBitmap = BitmapUtils.scaleBitmapConditional(selectedBitmap, scale, true);
			}

			Logger.logError("getWidth : " + selectedBitmap.getWidth());
			Logger.logError("getHeight : " + selectedBitmap.getHeight());

			// Re-encoded as JPEG at quality 100 in the internal cache directory; path switches to
			// this file only if compress succeeds. Any exception or OutOfMemoryError leaves path
			// on the original file, which is uploaded unchanged.
			File convertFile = new File(getCacheDir().getAbsolutePath(), System.currentTimeMillis() + ".jpg");
			OutputStream out = new FileOutputStream(convertFile);
			if (selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				path = convertFile.getPath();
				Logger.logError("length : " + convertFile.length());
			}
			out.close();
		} catch (OutOfMemoryError e) {
			Logger.logError(e.toString());
		} catch (Exception e) {
			Logger.logError(e.toString());
		}

		String accessToken = "Bearer " + loginModel.getACCESS_TOKEN();

		// A single form part named "file", carrying the file's own name and the MultipartBody.FORM
		// media type.
		MultipartBody requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart(
										"file",
										new File(path).getName(),
										RequestBody.create(MultipartBody.FORM, new File(path))
						)
						.build();

		Request request = new Request.Builder()
						.url("https://profile-api.example:8080/uCapRestApi/api/v1.0/user/upload")
						.post(requestBody)
						.addHeader("Authorization", accessToken)
						.build();

		// A new OkHttpClient is built for each upload; enqueue calls back on an OkHttp worker
		// thread, and UploadProfileTask is started from there on the serial executor.
		new OkHttpClient().newCall(request)
						.enqueue(new Callback() {
							@Override
							public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
								if (response.isSuccessful()) {
									ResponseBody result = response.body();
									if (result != null) {
										String json = result.string();
										Logger.logDebug("onResponse: " + json);
										try {
											JSONObject object = new JSONObject(json);
											// The response must be JSON with a string "url"; a
											// missing key throws JSONException and shows the
											// failure toast.
											String imageUrl = object.getString("url");
											(new UploadProfileTask(ProfileViewActivity.this)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imageUrl);
										} catch (JSONException ex) {
											ToastUtils.showToast(R.string.image_send_fail_message);
										}
									} else {
										ToastUtils.showToast(R.string.image_send_fail_message);
									}
								} else {
									ToastUtils.showToast(R.string.image_send_fail_message);
								}
							}

							@Override
							public void onFailure(@NotNull Call call, @NotNull IOException e) {
								e.printStackTrace();
								ToastUtils.showToast(R.string.image_send_fail_message);
							}
						});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 4096:
				case 8192:
					// The edit screens update the application's model, so it is fetched again
					// before rebinding.
					organizationModel = app.getOrganizationModel();
					bindProfile();
					break;
				case 4630:
				case 4629:
					// A capture written to EXTRA_OUTPUT comes back with no data, so the remembered
					// file is uploaded instead.
					if (tempImageFile != null) {
						uploadImage(tempImageFile.getAbsolutePath());
						tempImageFile = null;
					} else {
						Uri uri = null;
						if (imageReturnedIntent != null) {
							Logger.logError("data : " + imageReturnedIntent.getData());
							uri = imageReturnedIntent.getData();
						}
						if (uri == null) {
							ToastUtils.showToast(R.string.image_take_fail_message);
						} else {
							String[] projection;
							String uriStr = uri.toString();
							if (uriStr.contains(".contentprovider/")) {
								// Unwrap the original URI nested in the content provider path
								String uriSubStr = uriStr.substring(uriStr.indexOf(".contentprovider/"));
								try {
									uriSubStr = URLDecoder.decode(uriSubStr, "UTF-8");
								} catch (UnsupportedEncodingException e1) {
									Logger.logError(e1.toString());
								}
								int i = 0;
								while (i < 3) {
									uriSubStr = uriSubStr.substring(uriSubStr.indexOf("/") + 1);
									i++;
								}
								Logger.logError("path : " + uriSubStr);
								// A nested "mediakey" link is downloaded using the full original
								// URI, which DownloadImageTask opens through the content resolver.
								if (uriSubStr.startsWith("mediakey:/")) {
									downloadImage(uriStr);
									return;
								}
								uri = Uri.parse(uriSubStr);
							}

							// The "_data" column is read as a file path; if the query throws, the
							// result is dropped without a message.
							projection = new String[]{"_data"};
							Cursor mCursor = null;
							try {
								mCursor = getBaseContext().getContentResolver().query(uri, projection, null, null, null);
							} catch (Exception e) {
								return;
							}
							if (mCursor != null && mCursor.moveToFirst()) {
								try {
									// A path starting with "http" is downloaded first; any other
									// path is uploaded directly, and a null path ends in the
									// NullPointerException toast.
									String path = mCursor.getString(mCursor.getColumnIndex("_data"));

									if (path.startsWith("http")) {
										downloadImage(path);
									} else {
										uploadImage(path);
									}
								} catch (OutOfMemoryError e2) {
									Logger.logError(e2.toString());
									ToastUtils.showToast(R.string.image_send_fail_message);
								} catch (IllegalStateException e3) {
									Logger.logError(e3.toString());
									// On an IllegalStateException from the cursor, a URI
									// containing "http" is cut from that point, URL-decoded and
									// downloaded instead.
									if (uriStr.contains("http")) {
										String decodeUrl = uriStr.substring(uriStr.indexOf("http"));
										Logger.logError("IllegalStateException uriStr : " + decodeUrl);
										try {
											decodeUrl = URLDecoder.decode(decodeUrl, "utf-8");
											downloadImage(decodeUrl);
											ToastUtils.showToast(R.string.image_down_message);
										} catch (UnsupportedEncodingException e11) {
											Logger.logError(e11.getMessage());
										}
									} else {
										ToastUtils.showToast(R.string.image_send_fail_message);
									}
								} catch (NullPointerException e4) {
									ToastUtils.showToast(R.string.image_down_fail_message);
								} finally {
									// The cursor is closed on every path after a successful
									// moveToFirst.
									mCursor.close();
								}

								return;
							}

							return;
						}
					}

					break;
			}
			return;
		}

		// A cancelled capture must not be taken for the result of a later pick
		if (requestCode == 4630) {
			tempImageFile = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object holds the login and profile models shared with the edit screens.
		app = (CubeCallLiteApplication) getApplicationContext();
		app.setOrgFlag(true);

		loginModel = app.getLoginModel();
		organizationModel = app.getOrganizationModel();

		context = this;
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		glideManager = Glide.with(this);

		// The layout must be set before bindProfile, since bindProfile looks up every view by id;
		// glideManager is tied to this activity's lifecycle.
		setContentView(R.layout.activity_profile);

		// With no model in the application, the screen closes without binding.
		if (organizationModel == null) {
			finish();
		} else {
			bindProfile();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 2000:
				// Request code 2000 comes from the modify button; a denial shows a settings dialog
				// with the rationale message.
				if (PermissionUtils.allGranted(grantResults)) {
					showImageSourceDialog();
				} else {
					PermissionUtils.showSettingsDialog(this, PermissionUtils.getRationaleMessage(this, requestCode), true);
				}

				break;
		}

	}
}
