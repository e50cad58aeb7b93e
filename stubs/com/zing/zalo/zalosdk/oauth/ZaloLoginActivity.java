/*
 * Stand-in for the Zalo SDK's login screen: Zalo's sign-in page is not served here. It asks the
 * held user to let the app sign in. "Allow" returns RESULT_OK with extra "code", an OAuth code that
 * ZaloSDK binds to the kept code challenge; "Cancel" and Back return RESULT_CANCELED.
 */
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZaloLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Zalo");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Sign in to " + getIntent().getStringExtra("app_name") + " as " + ZaloSDK.USER[1] + "?");
        layout.addView(text);
        Button allow = new Button(this);
        allow.setTag("allow");
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ZaloSDK.Instance.issueOAuthCode();
                setResult(code == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("code", code));
                finish();
            }
        });
        layout.addView(allow);
        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
