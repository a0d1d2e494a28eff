/*
 * Reuses EditChildActivity's form to create a child. It swaps in an empty Child, its own title and
 * action word, and sends the form through BabyService.addChild instead of an update.
 */
package com.solderio.egg;

import android.os.Bundle;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.Child;

import java.util.Map;

import retrofit2.Call;

/**
 * Adds a child with EditChildActivity's form and pickers. A new child has no id yet, so no avatar
 * can be picked here.
 */
public class AddChildActivity extends EditChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("添加宝贝");
        // Runs after super.onCreate, so it removes any avatar click listener the parent set.
        findViewById(R.id.add_child_avatar_image_view).setOnClickListener(null);
    }

    @Override
    protected Child readChild(String json) {
        Child child = new Child();
        child.sex = "";
        return child;
    }

    @Override
    protected String action() {
        return "添加";
    }

    @Override
    protected Call<BaseResponse> sendChild(Map<String, Object> map) {
        map.put("username", SharedPrefsManager.getStringPreference(this, "PREF_USERNAME"));
        // Comes from the starting Intent; getStringExtra gives null when the caller set no such
        // extra.
        map.put("isDefault", getIntent().getStringExtra("isDefault"));
        return RetrofitClient.getInstance().create(BabyService.class).addChild(map);
    }
}
