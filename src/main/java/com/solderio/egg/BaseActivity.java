/*
 * Base for the app's activities, providing shared dialogs, header button setup, a single loading
 * indicator, Gson helpers and a relay of Bluetooth connection state. Each instance registers on
 * the event bus and a local broadcast receiver in onCreate and removes both in onDestroy, so
 * subclasses that override these must call super to keep the pairs matched. The receiver turns the
 * two UART GATT actions into BluetoothStateChangeEvent posts on the bus for subscribers to handle.
 * showPower maps the stored battery level to a drawable, and loadingDialog is the only instance
 * state, shared by showLoading and hideLoading.
 */
package com.solderio.egg;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BaseActivity extends Activity {//当前项目中所有活动的基类

    /**
     * At most one loading dialog is tracked per activity: showLoading replaces it and hideLoading
     * clears it.
     */
    private Dialog loadingDialog; //全部的loading对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {//执行onCreate时会将当前的活动实例注册进事件总线，并注册蓝牙状态广播接收器
        super.onCreate(savedInstanceState);
        // Registration here must be matched by unregistration in onDestroy; otherwise the bus
        // keeps a reference to a finished activity.
        EventManager.getInstance().getEventBus().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateChangeReceiver, bluetoothStateChangeIntentFilter());
    }

    /**
     * Receives String events posted on the bus and only logs them; subclasses can override it.
     */
    public void onEvent(String str) {//事件总线的默认事件接收方法
        Log.d("Event", "default fragment event handler");
    }

    public void showMessage(String message){//弹出toast提示
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The View parameter matches the click-handler signature, so layouts can bind a button to this
     * method.
     */
    public void back(View view){
        finish();
    }

    @Override
    protected void onDestroy() {//注销数据总线对象和接收器
        super.onDestroy();
        EventManager.getInstance().getEventBus().unregister(this);
        // Unregisters the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateChangeReceiver);
    }

    public void showAlert(Context context, String title,int imageId, String detail){//自定义弹出框
        final Dialog dialog = new Dialog(context, R.style.dialog_confirm);
        View v = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        Window window = dialog.getWindow();
        // Without a window the content view is never attached, although the views below are still
        // found and filled from the inflated layout.
        if(window !=null){
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.PopupAnimation);
            window.setContentView(v);
        }

        TextView titleView = (TextView) v.findViewById(R.id.alert_title);
        titleView.setText(title);
        // An imageId of 0 means no image, so the image view is hidden instead of left empty.
        if(imageId !=0){
            ImageView imageView = (ImageView) v.findViewById(R.id.alert_image);
            imageView.setImageResource(imageId);
        }else{
            ImageView imageView = (ImageView) v.findViewById(R.id.alert_image);
            imageView.setVisibility(View.GONE);
        }
        TextView detailView = (TextView) v.findViewById(R.id.alert_detail);
        detailView.setText(detail);
        Button confirm = (Button) v.findViewById(R.id.alert_close);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is applied after show(); for a 1080 by 1920 screen the dialog becomes 880 by
        // 1620.
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //对话框的布局参数
        p.width = d.getWidth() - 200;                                        //根据屏幕的尺寸设置对话框的尺寸
        p.height = d.getHeight() - 300;
        dialog.getWindow().setAttributes(p);
    }

    /**
     * The caller's listener is attached to the confirm button as is and is not given the dialog,
     * so only the cancel button dismisses it here.
     */
    public void showDialog(Context context, String title, View.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_confirm);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.PopupAnimation);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        TextView titleView = (TextView) v.findViewById(R.id.dialog_prompt_title);
        titleView.setText(title);

        Button confirm = (Button) v.findViewById(R.id.dialog_prompt_confirm);
        confirm.setOnClickListener(onClickListener);

        Button cancel = (Button) v.findViewById(R.id.dialog_prompt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The content is set before show() so the dialog appears with its layout already in place.
        window.setContentView(v);
        dialog.show();
    }


    //------------------------------------------------Header布局---------------------------------------------------------------------------

    public TextView initTitle(String title){
        // Requires the current layout to contain header_title; the view is returned so callers can
        // style it further.
        TextView textView = (TextView) this.findViewById(R.id.header_title);
        textView.setText(title);
        return  textView;
    }

    public void initBackButton(){//初始化左上角的返回按钮，点击时关闭当前活动
        // Both back-button overloads share the same icon and differ only in the click action.
        initLeftButton(R.drawable.icon_back_green, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void initBackButton(View.OnClickListener listener){//自定义的返回按钮点击跳转操作
        initLeftButton(R.drawable.icon_back_green, listener);
    }

    public Button initRightButton(String text, View.OnClickListener l){//初始化右上角的文字
        // Visibility is forced on each call, and the returned button lets callers change it
        // afterwards.
        Button btn = (Button) this.findViewById(R.id.header_right_button);
        btn.setVisibility(View.VISIBLE);
        btn.setText(text);
        btn.setOnClickListener(l);
        return btn;
    }

    public Button initRightButton(int drawableResId, View.OnClickListener l){
        Button btn = (Button) this.findViewById(R.id.header_right_button);
        btn.setBackgroundResource(drawableResId);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(l);
        return  btn;
    }

    public Button initLeftButton(int drawableResId, View.OnClickListener l){
        Button btn = (Button) this.findViewById(R.id.header_left_button);
        btn.setBackgroundResource(drawableResId);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(l);
        return  btn;
    }


    // ----------------------------------------------------loading ---------------------------------------------------------
    public synchronized void showLoading(String title) { //显示加载框
        // Any earlier dialog is dismissed first, so repeated calls replace the indicator rather
        // than stacking dialogs.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView textview = (TextView) v.findViewById(R.id.dialog_loading_title);
        // A null title hides the text view, leaving only the rest of the loading layout.
        if (title != null) {
            textview.setVisibility(View.VISIBLE);
            textview.setText(title);
        } else {
            textview.setVisibility(View.GONE);
        }

        loadingDialog = new Dialog(this, R.style.dialog_loading);
        // Back presses and outside touches cannot close it, so it stays until hideLoading or
        // another showLoading runs.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(v);
        loadingDialog.show();
    }

    public synchronized void hideLoading() {//取消加载框，操作完成
        if (loadingDialog != null) {
            // Dismisses only if still showing, but drops the reference in every case so the next
            // showLoading starts fresh.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    //-------------------------------------------------------转化JSON字符串---------------------------------------------------------------------------------------------
    public static String ObjectToString(Object obj) {//将对象转化为JSON字符串
        // Returns null when serialization throws; a new Gson is built on each call.
        String result = null;
        try {
            Gson gson = new GsonBuilder().create();
            result = gson.toJson(obj);
        } catch (Exception e) {

        }

        return result;
    }


    public static Object StringToObject(String str, Class cls) {//将JSON字符串转化为对象
        Object result = null;
        try {
            // A null string skips parsing and returns null, and a parse failure also yields null,
            // so callers must check and cast the result.
            if (str != null) {
                Gson gson = new GsonBuilder().create();
                result = gson.fromJson(str, cls);
            }
        } catch (Exception e) {
        }

        return result;
    }
    //-------------------event---------------------------
    private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        //接收到广播消息，发送蓝牙状态改变的事件，让所有订阅该事件的使用者处理这件事情，action是传递的数据
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in bluetoothStateChangeIntentFilter reach here, and each is
            // forwarded as event data unchanged.
            String action = intent.getAction();
            if (action.equals("UART.ACTION_GATT_CONNECTED"))//如果传过来的就是已经连接上的消息，写到eventBus，全部的都接收
                EventManager.getInstance().post(new EventConst.BluetoothStateChangeEvent().setData("UART.ACTION_GATT_CONNECTED"));
            else if (action.equals("UART.ACTION_GATT_DISCONNECTED"))//如果传过来的就是断开连接的消息，写到eventBus
                EventManager.getInstance().post(new EventConst.BluetoothStateChangeEvent().setData("UART.ACTION_GATT_DISCONNECTED"));
        }
    };

    public IntentFilter bluetoothStateChangeIntentFilter(){//意图过滤器，只接收连接上或断开的信息
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("UART.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }


    public void showPower(ImageView imageView, boolean isConnect){//更新电池当前的电量
        if(isConnect){
            // The default of 0 means an unset level shows the lowest battery icon.
            int p =  SharedPrefsManager.getIntegerPreference(BaseActivity.this, "PREF_BATTERY", 0);//获取当前电池电量的数据
            // Level bands are 0-15, 16-30, 31-45, 46-60, 61-80 and 81-100; 50 gives power_inner_4,
            // and a value below 0 or above 100 matches no branch, leaving the background as it
            // was.
            if(p >= 0 && p <= 15){
                imageView.setBackgroundResource(R.drawable.power_inner_1);
            }else if(p > 15 && p <= 30){
                imageView.setBackgroundResource(R.drawable.power_inner_2);
            }else if(p > 30 && p <=45){
                imageView.setBackgroundResource(R.drawable.power_inner_3);
            }else if(p > 45 && p <=60){
                imageView.setBackgroundResource(R.drawable.power_inner_4);
            }else if(p > 60 && p <=80){
                imageView.setBackgroundResource(R.drawable.power_inner_5);
            }else if(p > 80 && p <=100){
                imageView.setBackgroundResource(R.drawable.power_inner_6);
            }
        }
        else{
            // When disconnected the stored level is ignored and the broken-Bluetooth icon is
            // shown.
            imageView.setBackgroundResource(R.drawable.icon_bluetooth_break);
        }
    }
}
