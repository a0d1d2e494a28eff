/*
 * Shows the user's children in a list fetched from the server whenever the screen resumes or a
 * child-change event arrives. The edit button flips the adapter's edit mode. The add-child button
 * goes straight to AddChildActivity unless a chest-continuous or sleep-guard measurement is marked
 * open. In that case a dialog asks first, and confirming clears both flags and the saved readings,
 * stops both services and then opens the add screen.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.solderio.egg.adapter.ChildAdapter;
import com.solderio.egg.dialog.ServiceStillRunningDialog;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.SleepGuardService;

public class ChildListActivity extends BaseActivity implements ServiceStillRunningDialog.ServiceSRDialogBtnClickListner {
    private View       bottomView;

    private ListView   childListView  = null;
    private ChildAdapter adapter;

    /**
     * Mirrors the adapter's edit mode; the edit button flips both together.
     */
    private boolean    editable       = false;

    public void onEvent(final EventConst.ChildChangeEvent event) {
        refreshChild();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_list);
        initBackButton();

        initTitle("宝贝管理");

        initRightButton(R.drawable.icon_baby_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击编辑，进入到编辑状态，在这个状态中的操作
                if (editable) {
                    adapter.setEditable(false);
                } else {
                    adapter.setEditable(true);
                }
                editable = !editable;
                adapter.notifyDataSetChanged();
            }
        });

        bottomView = findViewById(R.id.child_bottom);

        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses only the saved open flags, not the system's list of running services.
                if (isGuardServiceRunning()) {
                    ServiceStillRunningDialog dialog = new ServiceStillRunningDialog();
                    dialog.show(getFragmentManager(), "DIALOG_ADD_CHILD");
                } else {
                    startAddChildActivity();
                }
            }
        });

        childListView = (ListView) findViewById(R.id.child_list);
        adapter = new ChildAdapter(this,0);
        childListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshChild();
    }

    /**
     * Reads the saved username and fetches the children asynchronously. A failure is ignored and
     * leaves the current list as it is.
     */
    private void refreshChild() {
        String username = SharedPrefsManager.getStringPreference(ChildListActivity.this, "PREF_USERNAME");
        RetrofitClient.getInstance().create(BabyService.class).getChildren(username).enqueue(new RequestListener<BabyResponse>() {
            @Override
            protected void onSuccess(BabyResponse response) {
                // Clears before adding so each refresh replaces the list; a null children field
                // leaves the list empty.
                adapter.clear();
                if (response.children != null) {
                    adapter.addAll(response.children);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String msg) {
            }
        });
    }

    public boolean isGuardServiceRunning() {
        boolean chestContinueRunning = SharedPrefsManager.getBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        boolean sleepGuardRunning = SharedPrefsManager.getBooleanPreference(this, "PREF_SLEEP_GUARD", false);
        return chestContinueRunning || sleepGuardRunning;
    }

    private void startAddChildActivity() {
        Intent intent = new Intent();
        intent.setClass(ChildListActivity.this, AddChildActivity.class);
        // Passes "0" as the isDefault extra.
        intent.putExtra("isDefault", "0");
        startActivity(intent);
    }

    /**
     * Cancelling the dialog does nothing, so no child is added and the measurements keep running.
     */
    @Override
    public void onNegativeBtnClick(String dialogCaller) {

    }

    @Override
    public void onPositiveBtnClick(String dialogCaller) {
        // The flags and saved readings are cleared before the services are stopped, so the add
        // screen opens with no measurement marked open.
        SharedPrefsManager.setBooleanPreference(ChildListActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
        SharedPrefsManager.setBooleanPreference(ChildListActivity.this, "PREF_SLEEP_GUARD", false);
        SharedPrefsManager.setStringPreference(ChildListActivity.this, "PREF_BLUETOOTH_DATA", "");

        Intent continueService = new Intent(ChildListActivity.this, ContinueService.class);
        Intent sleepGuardService = new Intent(ChildListActivity.this, SleepGuardService.class);
        stopService(continueService);
        stopService(sleepGuardService);

        startAddChildActivity();
    }
}
