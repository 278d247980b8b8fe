// Stand-in for the IAppPay billing SDK's cashier screen (not obtainable): answers at once, unpaid
// ("fail") unless a test called IAppPay.answerPaidForTest(true).
package com.iapppay.sdk.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IAppPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", IAppPay.answerPaid ? "success" : "fail"));
        finish();
    }
}
