/*
 * Runtime permission helpers. They find which of the given permissions are not yet granted,
 * request only those from an Activity or Fragment, build a localized explanation for a request
 * code, and offer a dialog that leads to the app's system settings page. The request methods
 * return true when there is nothing to wait for, so the caller can proceed at once. False means a
 * system request is in flight; its result arrives in the host's permission callback and can be
 * checked with allGranted.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kr.or.zalsalin.cubecalllite.R;

public class PermissionUtils {

    public static boolean requestPermissions(Activity activity, int requestCode, String...permissions){

        String[] deniedPermissions = getDeniedPermissions(activity, permissions);
        // A finishing activity is not asked, and the method then returns true even though
        // permissions remain denied.
        if(deniedPermissions.length > 0 && !activity.isFinishing()){
            ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
            return false;
        }
        return true;
    }

    public static boolean requestFragmentPermissions(Fragment fragment, int requestCode, String...permissions){

        // Falls back to the host activity when the fragment has no context; if both are null the
        // denied list is empty and the method returns true without requesting.
        String[] deniedPermissions = getDeniedPermissions(fragment.getContext() != null ? fragment.getContext() : fragment.getActivity(), permissions);
        // A fragment that is not added does not request anything and also returns true.
        if(deniedPermissions.length > 0 && fragment.isAdded()){
            fragment.requestPermissions(deniedPermissions, requestCode);
            return false;
        }
        return true;
    }

    public static String getRationaleMessage(Context context, int permissionRequestCode) {

        // Stays empty for any request code not matched below.
        String rationaleMessage = "";
        // 1000: 저장소 읽기, 2000: 저장소 쓰기, 4000~6000: 전화, 7000: 주소록
        switch (permissionRequestCode){
            case 1000:
                rationaleMessage = buildRationale(context, context.getString(R.string.permisson_read_external_storage_rational), context .getString(R.string.permisson_storage));
                break;
            case 2000:
                rationaleMessage = buildRationale(context, context.getString(R.string.permisson_write_external_storage_rational), context.getString(R.string.permisson_storage));
                break;
            case 4000:
            case 5000:
            case 6000:
                rationaleMessage = buildRationale(context, context.getString(R.string.permisson_storage_rational), context.getString(R.string.permisson_call));
                break;
            case 7000:
                rationaleMessage = buildRationale(context, context.getString(R.string.permisson_addressbook_rational), context.getString(R.string.permisson_addressbook));
                break;
        }

        return rationaleMessage;
    }

    public static String buildRationale(Context context, String permissionDetail, String permissionTitle){
        // The permission_request string is formatted with three arguments in this order: the
        // detail text, the app name, then the permission title.
        return context.getString(R.string.permission_request, permissionDetail, context.getString(R.string.app_name), permissionTitle);
    }

    public static String[] getDeniedPermissions(Context context, String...permissions){
        List<String> deniedPermissions = new ArrayList<>();

        if(context == null) {
            // With no context nothing can be checked, so an empty array is returned, which the
            // request methods treat as all granted.
            return deniedPermissions.toArray(new String[0]);
        }else{
            for (String perm : permissions){
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(perm);
                }
            }
        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    public static boolean isPermissionDenied(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }
    
    public static void showSettingsDialog(final Context context, String message, final boolean needFinish) {
    	final Activity activity = (Activity)context;
    	// context must be an Activity; a null context returns before use, and so does a finishing
    	// activity.
    	if(context == null || activity.isFinishing()) {
    		return;
    	}
        // The dialog cannot be cancelled by back or outside taps, so it closes only through one of
        // its two buttons.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                                // Opens this app's details page; if no activity handles that
                                // intent, the general application settings page is opened instead.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            context.startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With needFinish, declining also finishes the activity.
                        if(needFinish) activity.finish();
                    }
                })
                .show();
    }

    public static boolean allGranted(int grantResults[]) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Any non-granted entry returns false, and an empty array also returns false: {GRANTED}
        // gives true, {} gives false.
        return grantResults.length >= 1;
    }
}
