/*
 * Validates the phone and password fields and logs in through UserService. On a "200" code it
 * stores the phone as the username and opens the home and profile screens. The forgotten-password
 * path creates a six-digit code, asks the server to send it to the phone, then shows a dialog that
 * compares the typed code before opening ResetPasswordSecondActivity. Replies run on the main
 * thread through RetrofitClient, so the callbacks update views directly.
 */
package com.solderio.egg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

import java.util.Random;

/**
 * Launcher screen: logs in with phone and password, or checks a code sent to the phone before
 * the password is reset.
 */
public class LoginActivity extends BaseActivity {

    private EditText phoneView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitle("登录");
        phoneView = (EditText) findViewById(R.id.login_phone);
        passwordView = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.login_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
    }

    private void login() {
        final String phone = phoneView.getText().toString();
        String password = passwordView.getText().toString();
        // Both fields are checked as typed, without trimming, so a field of spaces passes.
        if (phone.isEmpty() || password.isEmpty()) {
            showMessage("手机号和密码不能为空");
            return;
        }
        // Both callbacks call hideLoading first, so the spinner clears whether the server accepts,
        // refuses or cannot be reached.
        showLoading("正在登录...");
        RetrofitClient.getInstance().create(UserService.class).login(phone, password).enqueue(new RequestListener<BaseResponse>() {
            @Override
            protected void onSuccess(BaseResponse response) {
                hideLoading();
                // Comparing from the constant side keeps a null code from throwing. Any code but
                // "200" counts as refused, and the server's message is shown when it gives one.
                if ("200".equals(response.code)) {
                    // The children and the measurements are fetched by this username.
                    SharedPrefsManager.setStringPreference(LoginActivity.this, "PREF_USERNAME", phone);
                    // The profile opens over the home, so the default child is known before any measurement.
                    startActivities(new Intent[] {new Intent(LoginActivity.this, MainActivity.class),
                            new Intent(LoginActivity.this, BabyInfoActivity.class)});
                    // Finishing removes the login screen from the stack, so Back from home does
                    // not return here.
                    finish();
                } else {
                    showMessage(response.message != null ? response.message : "登录失败");
                }
            }

            @Override
            protected void onFailure(String msg) {
                hideLoading();
                showMessage(msg);
            }
        });
    }

    private void sendCode() {
        final String phone = phoneView.getText().toString();
        if (phone.isEmpty()) {
            showMessage("请输入手机号");
            return;
        }
        // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so the
        // code always has six digits; for example 0 becomes 100000.
        final String code = String.valueOf(100000 + new Random().nextInt(900000));
        RetrofitClient.getInstance().create(UserService.class).sendCodeForUpdatePassword(phone, code).enqueue(new RequestListener<BaseResponse>() {
            @Override
            protected void onSuccess(BaseResponse response) {
                if ("200".equals(response.code)) {
                    // The dialog opens only after the server accepts the send. code stays bound to
                    // this request, and each tap makes a new one.
                    askCode(phone, code);
                } else {
                    showMessage(response.message != null ? response.message : "发送验证码失败");
                }
            }

            @Override
            protected void onFailure(String msg) {
                showMessage(msg);
            }
        });
    }

    private void askCode(final String phone, final String code) {
        final EditText input = (EditText) getLayoutInflater().inflate(R.layout.dialog_code, null);
        new AlertDialog.Builder(this)
                .setTitle("请输入手机收到的验证码")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text must match exactly. On a mismatch the dialog still
                        // closes, so the user taps the forgot button again for a new code.
                        if (code.equals(input.getText().toString())) {
                            ResetPasswordSecondActivity.Start(LoginActivity.this, phone);
                        } else {
                            showMessage("验证码错误");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
