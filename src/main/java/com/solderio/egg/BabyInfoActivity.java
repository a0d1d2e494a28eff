/*
 * Shows the profile of the account's default child and links to child management and editing.
 * onCreate binds the views and click handlers; each onResume requests the child list for the
 * stored username, and the success callback fills the views from the entry whose isDefault is "1"
 * and saves its id to preferences. defaultChild is shared state between that callback and the edit
 * button, which refuses to open the editor until a response has set it. A posted runnable then
 * sets the info block's top margin from the screen height.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.utils.UIUtils;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

public class BabyInfoActivity extends BaseActivity {

    /**
     * Set only inside a successful child-list callback, so it stays null until the first response
     * arrives and keeps its last value if a later response has no default child.
     */
    private Child defaultChild;
    private LinearLayout babyInfoLayout;
    private CircleImageView  avatarView;
    private TextView nameView;
    private TextView birthdayTxw;
    private TextView heightTxw;
    private TextView weightTxw;
    private TextView bloodTxw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_info);
        babyInfoLayout = (LinearLayout) findViewById(R.id.baby_info_layout);
        avatarView = (CircleImageView) findViewById(R.id.baby_info_avatar);
        nameView = (TextView) findViewById(R.id.baby_info_name);
        birthdayTxw = (TextView) findViewById(R.id.baby_info_birthday);
        heightTxw = (TextView) findViewById(R.id.baby_info_height);
        weightTxw = (TextView) findViewById(R.id.baby_info_weight);
        bloodTxw = (TextView) findViewById(R.id.baby_info_blood_type);
        UIUtils.setStatusBarTranslucent(this);
        findViewById(R.id.main_header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BabyInfoActivity.this.finish();
            }
        });
        // Opens the child list with no extras; coming back triggers onResume, which refetches so
        // any change there shows up here.
        findViewById(R.id.baby_info_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BabyInfoActivity.this, ChildListActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.edit_cur_child).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null value means no response has set the default child yet, so the editor is
                // not opened.
                if (defaultChild != null) {
                    EditChildActivity.Start(BabyInfoActivity.this, defaultChild);
                } else {
                    showMessage("尚未获取到默认孩子信息，不能编辑");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request runs in onResume rather than onCreate so the data is reloaded every time
        // this screen returns to the front, for example after editing a child.
        String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
        RetrofitClient.getInstance()
                .create(BabyService.class)
                .getChildren(username)
                .enqueue(new RequestListener<BabyResponse>() {
                    @Override
                    protected void onSuccess(BabyResponse response) {
                        List<Child> children = response.children;
                        // Every child is checked; if several are flagged "1", each overwrites
                        // defaultChild and the views, so the last one in the list is what stays
                        // shown.
                        for (Child child : children) {
                            if (child.isDefault.equals("1")) {   //默认孩子
                                defaultChild = child;
                                // Saving the id lets other code read the default child without
                                // repeating this request.
                                SharedPrefsManager.setStringPreference(BabyInfoActivity.this, "PREF_DEFAULT_CHILD_ID", defaultChild.childId);
                                // The portrait URL is the client's base URL followed by
                                // "baby/resources/portrait/" and the child id, with icon_default
                                // passed as the drawable to use by default.
                                ImageManager.getInstance().showAvatarImage(RetrofitClient.getInstance().baseUrl() + "baby/resources/portrait/" + child.childId, avatarView, R.drawable.icon_default);
                                nameView.setText(child.childName);
                                // The parts are joined with dashes and no padding is added, so
                                // year 2020, month 3, day 5 gives "2020-3-5".
                                birthdayTxw.setText(child.year+"-"+child.month+"-"+child.day);
                                heightTxw.setText(child.height+"cm");
                                weightTxw.setText(child.weight+"kg");
                                bloodTxw.setText(child.bloodType+"型");
                            }
                        }
                    }

                    @Override
                    protected void onFailure(String msg) {
                        Log.i("BabyInfoActivity", "get child info FAILED!!! msg = " + msg);
                        showMessage(msg);
                    }
                });

        // Posting to nameView defers the margin change until the view is attached; the cast
        // requires the info layout's parent to be a RelativeLayout.
        nameView.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) BabyInfoActivity.this.getSystemService(Context.WINDOW_SERVICE);
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                int screenHeight = point.y;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) babyInfoLayout.getLayoutParams();
                // The top margin is one eleventh of the screen height, so a 1920 px tall screen
                // gives a margin of 174 px.
                params.setMargins(0, screenHeight / 11, 0, 0);
                babyInfoLayout.setLayoutParams(params);
            }
        });
    }


}
