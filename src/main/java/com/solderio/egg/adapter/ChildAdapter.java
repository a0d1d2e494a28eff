/*
 * Binds Child items to recycled item_child rows. Each row's avatar loads from the server's
 * portrait path by child id, the name is set, and the default mark and edit button are shown or
 * hidden.
 */
package com.solderio.egg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderio.egg.EditChildActivity;
import com.solderio.egg.R;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.response.model.Child;

/**
 * A row per child: avatar, name and a mark on the default child. In edit mode each row also has
 * a button that opens EditChildActivity for its child.
 */
public class ChildAdapter extends ArrayAdapter<Child> {

    private boolean editable = false;

    public ChildAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Takes effect when the list is redrawn.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old state, so every view below is set on each call for both the
        // visible and hidden cases, and the click listener is replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_child, parent, false);
        }
        final Child child = getItem(position);

        // For childId 42 the url is the Retrofit base url followed by baby/resources/portrait/42.
        ImageManager.getInstance().showAvatarImage(RetrofitClient.getInstance().baseUrl() + "baby/resources/portrait/" + child.childId,
                (ImageView) convertView.findViewById(R.id.item_child_avatar), R.drawable.icon_default);
        ((TextView) convertView.findViewById(R.id.item_child_name)).setText(child.childName);
        // Only the exact string "1" marks a default child; null or any other value hides the mark.
        convertView.findViewById(R.id.item_child_default).setVisibility("1".equals(child.isDefault) ? View.VISIBLE : View.GONE);

        View editButton = convertView.findViewById(R.id.item_child_edit);
        editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditChildActivity.Start(getContext(), child);
            }
        });
        return convertView;
    }
}
