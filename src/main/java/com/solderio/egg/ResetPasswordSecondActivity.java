/*
 * Second step of a password reset: takes the mobile number passed in by the launching intent,
 * reads a new password twice and checks it locally, then sends the number and password to the user
 * service. Start stores the number under RESET_PASSWORD_MOBILE, and onCreate reads it back into a
 * final local that the click listener captures. A reply of 200 or 201 clears the task and opens
 * the login screen.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

public class ResetPasswordSecondActivity extends BaseActivity {

    /**
     * Extra key shared by Start, which writes the number, and onCreate, which reads it, so both
     * sides must use this same key.
     */
    private static final String RESET_PASSWORD_MOBILE = "RESET_PASSWORD_MOBILE";

    public static void Start(Context context, String mobile) {
        Intent intent = new Intent();
        intent.setClass(context, ResetPasswordSecondActivity.class);
        intent.putExtra(RESET_PASSWORD_MOBILE, mobile);
        context.startActivity(intent);
    }

    private EditText passwordEditText;
    private EditText passwordEditTextRepeat;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_second);
        initBackButton();
        initTitle("找回密码");
        // Read once at creation and captured final by the listener, so every submit on this screen
        // sends the same number.
        final String mobile = getIntent().getStringExtra(RESET_PASSWORD_MOBILE);
        passwordEditText = (EditText) findViewById(R.id.reset_second_password);
        passwordEditTextRepeat = (EditText) findViewById(R.id.reset_second_password_repeat_code);
        submitButton = (Button) findViewById(R.id.reset_second_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPsw = passwordEditText.getText().toString();
                String newPswConfirm = passwordEditTextRepeat.getText().toString();
                // No spinner or request happens unless the check passes, and on failure
                // judgeInputLegality has already shown its own message.
                if (judgeInputLegality(newPsw, newPswConfirm)) {
                    UserService service = RetrofitClient.getInstance().create(UserService.class);
                    // The spinner is shown before enqueue and hidden in both callbacks, so every
                    // outcome dismisses it.
                    showLoading("正在修改密码...");
                    service.modifyPassword(mobile, newPsw).enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            hideLoading();
                            // Either 200 or 201 counts as success. Any other code, such as 400,
                            // shows the failure message and keeps the screen open for another try.
                            if (response.code.equals("201") || response.code.equals("200")) {
                                showMessage("修改密码成功，请重新登录");
                                finish();
                                Intent intent = new Intent(ResetPasswordSecondActivity.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // task, so back cannot return into the reset flow.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {
                                showMessage("修改失败");
                            }
                        }

                        @Override
                        protected void onFailure(String msg) {
                            hideLoading();
                            showMessage(msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Emptiness is checked before equality, so two empty fields report empty input rather than a
     * match. For example, "abc" and "abd" fail on mismatch, and "abc" and "abc" pass. Only one
     * message is shown per call.
     */
    private boolean judgeInputLegality(String psw, String pswConfirm) {
        boolean result = false;
        if (psw.equals("") || pswConfirm.equals("")) {
            showMessage("输入不能为空");
        } else if (!psw.equals(pswConfirm)) {
            showMessage("两次输入密码不一致");
        } else {
            result = true;
        }

        return result;
    }
}
