/*
 * Billing stand-in for the UnionPay SDK's payment screen (com.unionpay.PayActivity), which no
 * registry serves: it takes no payment and closes at once with the stand-in's pay_result.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.payResult()));
        finish();
    }
}
