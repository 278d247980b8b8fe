/*
 * Hosts either the phone-verification form or the old-password form for changing a password,
 * chosen from the stored user info. onCreate finds the views, then changeUI sets the title and the
 * switch link, then changeFragment(null) picks the first form. Tapping the link flips its tag
 * between 1 and 2 and swaps in the other form.
 */
package com.ralsavel.sdk.view.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.UserInfoStore;
import com.ralsavel.sdk.model.UserInfo;
import com.ralsavel.sdk.view.base.BaseActivity;
import com.ralsavel.sdk.view.fragment.BindPhoneFragment;
import com.ralsavel.sdk.view.fragment.UpdatePasswordFragment;

public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener{
    private FragmentManager fm;
    private UserInfo userInfo;
    private TextView changeUpdatePwdType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. changeUI and changeFragment both branch on its is_tourist and mobile
        // fields.
        userInfo = UserInfoStore.getInstance().getUserInfo();
        setContentView(ResourceHelper.getLayoutId(this, "cqsdk_update_center"));
        initView();
        initOnclickListener();
        fm = getSupportFragmentManager();
        // Runs after initView because it writes to changeUpdatePwdType.
        changeUI();
        changeFragment(null);
    }

    public void changeUI(){
        // Tag 1 is set only for a non-tourist with a mobile number. It marks that the phone form
        // is showing and that the link offers the old-password route.
        if (userInfo.is_tourist == 1) {
            mTitleBar.setTitle("绑定手机号");
            changeUpdatePwdType.setText("");
        } else if (!TextUtils.isEmpty(userInfo.mobile)) {
            mTitleBar.setTitle("修改密码");
            changeUpdatePwdType.setText("验证旧密码修改");
            changeUpdatePwdType.setTag(1);
        } else {
            mTitleBar.setTitle("修改密码");
            changeUpdatePwdType.setText("");
        }
    }

    private void initView() {
        // In onCreate, changeUI overwrites this title straight away.
        mTitleBar.setTitle(getResources().getString(ResourceHelper.getStringId(this, "cqsdk_update_pwd_title")));
        changeUpdatePwdType = (TextView)findViewById(ResourceHelper.getViewId(this,"sdk_update_pwd_change"));
    }

    private void initOnclickListener() {
        changeUpdatePwdType.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==changeUpdatePwdType){
            // Tag 1 shows UpdatePasswordFragment and sets the tag to 2. Tag 2 returns to
            // BindPhoneFragment and sets it to 1.
            switch ((Integer)changeUpdatePwdType.getTag()){
                case 1:
                    mTitleBar.setTitle("修改密码");
                    changeUpdatePwdType.setText("验证手机号修改");
                    changeUpdatePwdType.setTag(2);
                    changeFragment(new UpdatePasswordFragment());
                    break;
                case 2:
                    mTitleBar.setTitle("修改密码");
                    changeUpdatePwdType.setText("验证旧密码修改");
                    changeUpdatePwdType.setTag(1);
                    changeFragment(new BindPhoneFragment());
                    break;
                default:
                    break;
            }
        }
    }
    private void changeFragment(Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();
        // A null argument means the form is picked from the user: tourists and users with a mobile
        // get BindPhoneFragment, and all others get UpdatePasswordFragment.
        if (fragment == null) {
            if (userInfo.is_tourist == 1) {
                fragment = new BindPhoneFragment();
            } else if (!TextUtils.isEmpty(userInfo.mobile)) {
                fragment = new BindPhoneFragment();
            } else {
                fragment = new UpdatePasswordFragment();
            }
        }
        // Each switch replaces the fragment in sdk_content, so only one form is ever there.
        ft.replace(ResourceHelper.getViewId(this, "sdk_content"), fragment, fragment.getClass().getSimpleName());
        // Commits even after state has been saved, so instead of throwing, the change may be lost
        // on restore.
        ft.commitAllowingStateLoss();
    }
}
