/*
 * Collects the old password and a new password typed twice, checks them locally, and sends the
 * change through ApiClient.updatePassword. onClick copies the trimmed field text into three string
 * fields, and validateInputs reads those fields and shows a toast for the first rule broken. Only
 * a passing check leads to submitChangePassword, which on success logs the user out and reports to
 * the host through AppConfig.SDKCallback.
 */
package com.ralsavel.sdk.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.api.ApiClient;
import com.ralsavel.sdk.api.EventTracker;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.util.ToastUtil;
import com.ralsavel.sdk.view.LoginManager;
import com.ralsavel.sdk.view.widget.Loading;

/**
 * 修改密码的Fragment
 */
public class UpdatePasswordFragment extends Fragment implements View.OnClickListener {
    Context context;
    View rootView;
    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private Button submitButton;
    private String oldPassword, newPassword, confirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is taken here, before onCreateView uses it for resource lookups.
        context = getActivity();
        EventTracker.trackPage("reset_pwd");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceHelper.getLayoutId(context, "cqsdk_update_pwd"), null);
        initViews();
        setListeners();
        return rootView;
    }

    private void initViews() {
        oldPwdInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(context, "sdk_et_update_pwd_old"));
        newPwdInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(context, "sdk_et_update_pwd_new"));
        confirmPwdInput = (EditText) rootView.findViewById(ResourceHelper.getViewId(context, "sdk_et_update_pwd_renew"));
        submitButton = (Button) rootView.findViewById(ResourceHelper.getViewId(context, "sdk_btn_update_pwd_finish"));
    }

    private void setListeners() {
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            // Values are trimmed, so surrounding spaces never count towards the length rule or the
            // match check.
            oldPassword = oldPwdInput.getText().toString().trim();
            newPassword = newPwdInput.getText().toString().trim();
            confirmPassword = confirmPwdInput.getText().toString().trim();
            if (validateInputs())
                submitChangePassword();
        }
    }

    /**
     * Reads oldPassword and newPassword as set by onClick; only these two are sent, and the
     * confirmation stays local.
     */
    private void submitChangePassword() {
        RequestParams params = new RequestParams();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        Loading.show(context, "修改密码中...", false);
        ApiClient.getInstance().updatePassword(params, new HttpCallback<Object>() {

            @Override
            public void onSuccess(Object response) {
                Loading.dismiss();
                ToastUtil.show("密码修改成功，请重新登录");
                // After a successful change, the session is ended and pendingLoginChoice is set
                // before the host callback fires with code 100001.
                LoginManager.getInstance().logout();
                LoginManager.pendingLoginChoice = true;
                AppConfig.SDKCallback.callback(100001, "密码修改成功！");
            }

            @Override
            public void onFailure(HttpError errObj) {
                Loading.dismiss();
                // Code -999 gets a generic network message; other failures show the message
                // carried by the error.
                if (errObj.code == -999) {
                    ToastUtil.show(context, "网络异常");
                } else {
                    ToastUtil.show(context, errObj.getMessage());
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: old password present, new password
     * present, new length 6 to 20, and confirmation equal. For example, a 5-character new password
     * fails the length check even when both entries match.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtil.show("旧密码不能为空！");
            return false;
        }
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.show("新密码不能为空！");
            return false;
        }
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            ToastUtil.show("密码长度必须6-20个字符！");
            return false;
        }
        if (!newPassword.equals(confirmPassword)) {
            ToastUtil.show("两次新密码不一致！");
            return false;
        }
        return true;
    }
}
