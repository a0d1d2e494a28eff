/*
 * Binds two switches to boolean preferences. When the screen is started or re-delivered with a
 * positive "reason" extra, it asks AlertManager to raise that alarm and reveals the reason text
 * and the stop button. The stop button silences the alarm, cancels its notification and closes the
 * screen.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solderio.egg.consant.ReasonTextParser;
import com.solderio.egg.manager.AlertManager;
import com.solderio.egg.manager.SharedPrefsManager;

/**
 * Alarm settings (sound, vibration). Started with a "reason" extra it also raises that alarm and
 * offers a button that stops it.
 */
public class AlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        initBackButton();
        initTitle("报警设置");
        bindSwitch(R.id.alert_audio_switch, "PREF_ALERT_AUDIO");
        bindSwitch(R.id.alert_vibrate_switch, "PREF_ALERT_VIBRATE");
        findViewById(R.id.alert_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertManager.getAlertManager().stopAlert();
                AlertManager.getAlertManager().cancelNotification();
                finish();
            }
        });
        raiseAlert();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, raiseAlert would read the first Intent's reason and ignore the new
        // one.
        setIntent(intent);
        raiseAlert();
    }

    private void raiseAlert() {
        // A missing extra reads as 0, so opening the screen from settings raises nothing; the
        // reason label and stop button are made visible only here.
        int reason = getIntent().getIntExtra("reason", 0);
        if (reason > 0) {
            AlertManager.getAlertManager().alert(reason, this);
            TextView reasonView = (TextView) findViewById(R.id.alert_reason);
            reasonView.setText(ReasonTextParser.parseReasonText(reason));
            reasonView.setVisibility(View.VISIBLE);
            findViewById(R.id.alert_stop).setVisibility(View.VISIBLE);
        }
    }

    private void bindSwitch(int id, final String key) {
        Switch view = (Switch) findViewById(id);
        // Both switches default to on until the user first turns one off, and each change is saved
        // at once.
        view.setChecked(SharedPrefsManager.getBooleanPreference(this, key, true));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsManager.setBooleanPreference(AlertActivity.this, key, isChecked);
            }
        });
    }
}
