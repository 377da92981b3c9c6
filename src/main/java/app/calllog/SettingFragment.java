/*
 * Shows the settings page and turns three of its entries into launchers. onCreateView inflates the
 * layout, then open attaches a click listener to each entry's view that starts that entry's own
 * activity.
 */
package app.calllog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.ChangePasswordActivity;
import kr.or.zalsalin.cubecalllite.activity.ForwardSettingActivity;
import kr.or.zalsalin.cubecalllite.activity.VersionInfoActivity;

// 설정 화면
public class SettingFragment extends Fragment {

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        // An empty bundle is set so getArguments on this fragment returns a bundle rather than
        // null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        open(rootView, R.id.setting_change_password, ChangePasswordActivity.class);
        open(rootView, R.id.setting_call_transfer, ForwardSettingActivity.class);
        open(rootView, R.id.setting_info, VersionInfoActivity.class);
        return rootView;
    }

    /**
     * The entry id must exist in rootView, since a null from findViewById would throw on
     * setOnClickListener; the Intent is built from getActivity at click time, not when the
     * listener is set.
     */
    private void open(View rootView, int entryId, final Class<?> activityClass) {
        rootView.findViewById(entryId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), activityClass));
            }
        });
    }
}
