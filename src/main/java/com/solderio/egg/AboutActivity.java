package com.solderio.egg;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initBackButton();
        initTitle("关于宝蛋儿");
        try {
            String versionName = getPackageManager().getPackageInfo("com.solderio.egg", PackageManager.GET_CONFIGURATIONS).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
