/*
 * Stand-in for the LINE SDK's login screen: LINE's sign-in is not served here. The user types the
 * account (user id, display name, picture URL, which may stay empty) and taps "Log in" or "Cancel".
 * It answers in the plain format LineLoginApi states: SUCCESS with a new access token, or
 * AUTHENTICATION_AGENT_ERROR without a user id; "Cancel" and Back return RESULT_CANCELED and no data.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class LineLoginActivity extends Activity {
    private EditText userId, displayName, pictureUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("LINE Login");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        userId = field(layout, LineLoginApi.USER_ID, "User id");
        displayName = field(layout, LineLoginApi.DISPLAY_NAME, "Display name");
        pictureUrl = field(layout, LineLoginApi.PICTURE_URL, "Picture URL");
        button(layout, "login", "Log in").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        button(layout, "cancel", "Cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setContentView(layout);
    }

    private void logIn() {
        Intent result = new Intent();
        String id = userId.getText().toString().trim();
        if (TextUtils.isEmpty(id)) {
            result.putExtra(LineLoginApi.RESPONSE_CODE, "AUTHENTICATION_AGENT_ERROR");
        } else {
            result.putExtra(LineLoginApi.RESPONSE_CODE, "SUCCESS")
                    .putExtra(LineLoginApi.ACCESS_TOKEN, UUID.randomUUID().toString())
                    .putExtra(LineLoginApi.USER_ID, id)
                    .putExtra(LineLoginApi.DISPLAY_NAME, displayName.getText().toString().trim());
            String picture = pictureUrl.getText().toString().trim();
            if (!picture.isEmpty()) {
                result.putExtra(LineLoginApi.PICTURE_URL, picture);
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private EditText field(LinearLayout layout, String tag, String hint) {
        EditText text = new EditText(this);
        text.setTag(tag);
        text.setHint(hint);
        layout.addView(text);
        return text;
    }

    private Button button(LinearLayout layout, String tag, String label) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(label);
        layout.addView(button);
        return button;
    }
}
