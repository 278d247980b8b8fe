package com.ralsavel.sdk.view;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.util.ResourceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SmokeTest extends SdkTestBase {
    @Test
    public void smsLogin() {
        android.app.Activity a = startGame();
        LoginManager.getInstance().login(a, callback);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText phone = d.findViewById(ResourceHelper.getViewId(a, "sdk_et_userName"));
        phone.setText("13900000001");
        TextView send = d.findViewById(ResourceHelper.getViewId(a, "sdk_send_verification_code"));
        send.performClick();
        waitFor(() -> server.smsCode("13900000001") != null);
        waitForToast("验证码已发送");
        ((EditText) d.findViewById(ResourceHelper.getViewId(a, "sdk_verification_code"))).setText(server.smsCode("13900000001"));
        d.findViewById(ResourceHelper.getViewId(a, "sdk_register")).performClick();
        waitForCall();
        assertTrue(lastCall(), lastCall().startsWith("1 {"));
    }
}
