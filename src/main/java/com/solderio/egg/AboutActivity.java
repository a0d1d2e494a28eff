/*
 * Shows a static about screen: a back button, a title, and the app's version name from
 * SettingActivity.getVersionName after a fixed prefix.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initBackButton();
        initTitle("关于宝蛋儿");
        ((TextView) findViewById(R.id.about_version)).setText("版本 " + SettingActivity.getVersionName(this));
    }
}
