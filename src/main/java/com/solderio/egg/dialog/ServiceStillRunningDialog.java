/*
 * Builds a confirmation dialog whose title and message depend on the fragment tag and on two
 * stored flags for running continuous measurements. When either button is pressed, the hosting
 * activity receives the tag back through the listener, so one activity can show this dialog for
 * several actions and tell the confirmations apart.
 */
package com.solderio.egg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.solderio.egg.manager.SharedPrefsManager;

public class ServiceStillRunningDialog extends DialogFragment {
    private ServiceSRDialogBtnClickListner btnClickListner;
    private String dialogCaller;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement the listener; otherwise this cast throws
        // ClassCastException when the dialog is created.
        btnClickListner = (ServiceSRDialogBtnClickListner) getActivity();
        dialogCaller = getTag();

        boolean chestContinueRunning = SharedPrefsManager.getBooleanPreference(getActivity(), "PREF_CHEST_CONTINUE_OPEN", false);
        boolean sleepGuardRunning = SharedPrefsManager.getBooleanPreference(getActivity(), "PREF_SLEEP_GUARD", false);

        String title = "提示";
        String dialogMsg = "";

        // Tags other than the three tested below leave the default title and an empty message, and
        // the add-child branch also keeps the default title.
        if (getTag().equals("DIALOG_LOGOUT")) {
            title = "确定要注销当前用户？";
            if (chestContinueRunning || sleepGuardRunning) {
                dialogMsg = "检测到依然有连续数据测量，注销将关闭所有的连续测量，您确定注销？";
            }
        } else if (getTag().equals("DIALOG_MODIFY_PASSWORD")) {
            title = "确定要修改密码？";
            // When both flags are set, the chest measurement message wins because it is tested
            // first; with neither set the message stays empty.
            if (chestContinueRunning) {
                dialogMsg = "检测到正在连续测量，修改密码将关闭连续测量，您确定继续操作？";
            } else if (sleepGuardRunning) {
                dialogMsg = "检测到正在守护睡眠，修改密码将关闭所有的连续测量，您确定继续操作？";
            }
        } else if (getTag().equals("DIALOG_ADD_CHILD")) {
            if (chestContinueRunning) {
                dialogMsg = "检测到正在连续测量，添加孩子将关闭连续测量，您确定继续操作？";
            } else if (sleepGuardRunning) {
                dialogMsg = "检测到正在守护睡眠，添加孩子将关闭所有的连续测量，您确定继续操作？";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called before the dialog is cancelled, with the tag
                        // captured when the dialog was created.
                        btnClickListner.onNegativeBtnClick(dialogCaller);
                        dialog.cancel();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnClickListner.onPositiveBtnClick(dialogCaller);
                        dialog.cancel();
                    }
                });
        builder.setMessage(dialogMsg);
        return builder.create();
    }

    public interface ServiceSRDialogBtnClickListner {
        public void onPositiveBtnClick(String tag);

        public void onNegativeBtnClick(String tag);
    }
}
