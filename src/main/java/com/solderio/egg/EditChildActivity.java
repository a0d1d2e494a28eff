/*
 * Shows an editable form for one child's profile, filled from the child that the caller serialized
 * into the launching intent. Blood type, birthday, height and weight are chosen through popup
 * pickers, sex through paired selected/unselected images, and the avatar through an image-selector
 * screen whose result lands in onActivityResult. On confirm the form is validated, copied into a
 * new Child, flattened to a map and sent through sendChild. Only after a "200" reply is a newly
 * picked avatar file uploaded as multipart form data, and then a ChildChangeEvent is posted and
 * the screen finishes. The fields sex, file, isUploading and currentChild carry state between
 * these listeners and callbacks.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.TimeUtil;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.yongchun.library.view.ImageSelectorActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form screen whose readChild, action and sendChild hooks decide where the starting child comes
 * from, which word prefixes the result messages and which request carries the edited fields.
 */
public class EditChildActivity extends BaseActivity {
    /**
     * Codes held in the sex field; 0 means nothing chosen yet, which isInputLegal rejects, and the
     * submit handler turns 1 and 2 into the strings "boy" and "girl".
     */
    private static final int GIRL = 2;
    private static final int BOY = 1;
    /**
     * Intent extra key shared by Start, which writes the serialized child, and onCreate, which
     * reads it back.
     */
    private static final String INTENT_EDIT_CHILD = "INTENT_EDIT_CHILD";
    private CircleImageView avatarView;
    private TextView bloodView;
    private TextView weightView;
    private TextView heightView;
    private TextView birthdayView;
    private EditText nicknameView;
    private View birthdayViewContainer;
    private View bloodViewContainer;
    private View weightViewContainer;
    private View heightViewContainer;

    private ImageView boySetView;
    private ImageView boyUnsetView;
    private ImageView girlSetView;
    private ImageView girlUnsetView;
    private Button confirmButton;
    /**
     * Child as it arrived in the intent; the submit handler copies only its childId into the new
     * object, so the server learns which record to change.
     */
    private Child currentChild;

    private ArrayList<String> options1Items = new ArrayList<>();
    private ArrayList<String> bloodOptions1Items = new ArrayList<>();
    private ArrayList<String> heightOptions1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> heightOptions2Items = new ArrayList<>();
    private ArrayList<String> weightOptions1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> weightOptions2Items = new ArrayList<>();
    /**
     * Set when a submit begins and cleared in both callbacks of the profile request, so repeated
     * taps while the request is pending send nothing.
     */
    private boolean isUploading = false;
    private int sex = 0;
    /**
     * Launch entry point; the child is turned into a string with the inherited ObjectToString
     * because the intent extra carries it as text, and readChild parses it back on the other side.
     */
    public static void Start(Context context,Child child) {
        Intent intent = new Intent();
        intent.setClass(context, EditChildActivity.class);
        intent.putExtra(INTENT_EDIT_CHILD,ObjectToString(child));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_child);
        initBackButton();
        initTitle("编辑宝贝信息");
        String json = getIntent().getStringExtra(INTENT_EDIT_CHILD);
        // readChild must return a non-null child, since its fields are read right away here and
        // again in updateView.
        currentChild = readChild(json);
        String isDefault = currentChild.isDefault;
        avatarView = findViewById(R.id.add_child_avatar_image_view);
        nicknameView = findViewById(R.id.add_child_nickname);
        birthdayView = findViewById(R.id.add_child_birthday);
        bloodView = findViewById(R.id.add_child_blood);
        weightView = findViewById(R.id.add_child_weight);
        heightView = findViewById(R.id.add_child_height);
        girlSetView = findViewById(R.id.girl_set);
        girlUnsetView = findViewById(R.id.girl_unset);
        boySetView = findViewById(R.id.boy_set);
        boyUnsetView = findViewById(R.id.boy_unset);
        birthdayViewContainer = findViewById(R.id.add_child_birthday_container);
        bloodViewContainer = findViewById(R.id.add_child_blood_container);
        weightViewContainer = findViewById(R.id.add_child_weight_container);
        heightViewContainer = findViewById(R.id.add_child_height_container);


        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image selector in single mode; the picked path comes back through
                // onActivityResult, which stores it in the file field instead of uploading it
                // immediately.
                ImageSelectorActivity.start(EditChildActivity.this, 1, ImageSelectorActivity.MODE_SINGLE, true, true, true);
            }
        });
        // Only the unselected image of each sex has a listener; tapping it shows this sex's
        // selected image, hides the other sex's selected image and records the choice in sex.
        girlUnsetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                girlSetView.setVisibility(View.VISIBLE);
                girlUnsetView.setVisibility(View.INVISIBLE);
                boySetView.setVisibility(View.INVISIBLE);
                boyUnsetView.setVisibility(View.VISIBLE);
                sex = GIRL;
            }
        });
        boyUnsetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boySetView.setVisibility(View.VISIBLE);
                boyUnsetView.setVisibility(View.INVISIBLE);
                girlSetView.setVisibility(View.INVISIBLE);
                girlUnsetView.setVisibility(View.VISIBLE);
                sex = BOY;
            }
        });

        confirmButton = findViewById(R.id.add_child_submit);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first and shows its own message on failure; the isUploading
                // check then drops taps made while a previous submit is still pending.
                if (isInputLegal() && !isUploading) {
                    isUploading = true;
                    Child child = new Child();
                    child.childName = nicknameView.getText().toString();
                    child.childId = currentChild.childId;
                    // If sex were still 0, child.sex would stay unset, but isInputLegal has
                    // already rejected that case.
                    if (sex == BOY) {
                        child.sex = "boy";
                    } else if (sex == GIRL) {
                        child.sex = "girl";
                    }

                    child.bloodType = bloodView.getText().toString();
                    child.height = heightView.getText().toString();
                    child.weight = weightView.getText().toString();
                    // The birthday text is split on "-" and parts 0, 1 and 2 become year, month
                    // and day; for example "2019-3-7" gives year "2019", month "3" and day "7".
                    // The text must therefore contain at least two dashes.
                    child.year = birthdayView.getText().toString().split("-")[0];
                    child.month = birthdayView.getText().toString().split("-")[1];
                    child.day = birthdayView.getText().toString().split("-")[2];
                    // The map built from the Child's fields is what sendChild sends, so a subclass
                    // can send it to a different endpoint without touching this handler.
                    Map<String, Object> map = CommonUtil.objectToMap(child);
                    sendChild(map).enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            isUploading = false;
                            // Only the exact code string "200" counts as success; any other code
                            // shows the failure message and leaves the screen open for another
                            // try.
                            if (response.code.equals("200")) {
                                showMessage(action() + "孩子成功");
                                // The avatar is sent only after a successful profile update, and
                                // the change event and finish() wait for its callback, so the
                                // screen closes whether the upload succeeds or fails.
                                if(file != null) {
                                    String childId = currentChild.childId;
                                    // The childId comes from the incoming child, not from the
                                    // server reply, and goes in its own form part beside the
                                    // image.
                                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("childId", childId);
                                    // The whole selected file becomes the body of the "file" part,
                                    // and its name is used as the part's filename.
                                    RequestBody imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                    builder.addFormDataPart("file", file.getName(), imageBody);
                                    List<MultipartBody.Part> parts = builder.build().parts();
                                    Call<ResponseBody> call = RetrofitClient.getInstance().create(BabyService.class).uploadAvatar(parts);
                                    call.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            Log.v("Upload", "success");
                                            // The change event is posted before finish() so that
                                            // whatever listens on EventManager can reload the
                                            // child's data.
                                            EventManager.getInstance().post(new EventConst.ChildChangeEvent());
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            Log.e("Upload error:", t.getMessage());
                                            EventManager.getInstance().post(new EventConst.ChildChangeEvent());
                                            finish();
                                        }
                                    });
                                }
                                else{
                                    EventManager.getInstance().post(new EventConst.ChildChangeEvent());
                                    finish();

                                }

                            } else {
                                showMessage(action() + "孩子失败");
                            }
                        }

                        @Override
                        protected void onFailure(String msg) {
                            // A transport failure also clears the guard and keeps the screen open,
                            // so the user can submit again after reading the message.
                            isUploading = false;
                            showMessage(msg);
                        }
                    });
                }
            }
        });
        // The form is filled before the pickers are built; the pickers only change the text views
        // once the user confirms a choice.
        updateView(currentChild);

        OptionsPopupWindow bloodOptions = new OptionsPopupWindow(this);
//时间选择器
        TimePopupWindow birthdayTimeOptions = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        OptionsPopupWindow sexOptions = new OptionsPopupWindow(this);
        OptionsPopupWindow heightOptions = new OptionsPopupWindow(this);
        OptionsPopupWindow weightOptions = new OptionsPopupWindow(this);
//血型选择器
//选项1
        bloodOptions1Items.add("A");
        bloodOptions1Items.add("B");
        bloodOptions1Items.add("O");
        bloodOptions1Items.add("AB");
        // Blood type has a single column of four entries, and the confirm listener maps the chosen
        // index straight back to that string.
        bloodOptions.setPicker(bloodOptions1Items);
//设置默认选中的项目
        bloodOptions.setSelectOptions(0);
//监听确定选择按钮
        bloodOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = bloodOptions1Items.get(options1);
                bloodView.setText(tx);
            }
        });
        bloodViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloodOptions.showAtLocation(bloodView, Gravity.BOTTOM, 0, 0);
            }
        });
//时间选择器监听
        birthdayTimeOptions.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The formatted date goes only into the text view; the submit handler later parses
                // it back with the "-" split, so the format TimeUtil produces must match that
                // split.
                birthdayView.setText(TimeUtil.getTime(date));
            }
        });
        birthdayViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each time it opens, the birthday picker is handed the current date.
                birthdayTimeOptions.showAtLocation(birthdayView, Gravity.BOTTOM, 0, 0, new Date());
            }
        });

//选择器选项
        options1Items.clear();

        heightViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heightOptions.showAtLocation(heightView, Gravity.BOTTOM, 0, 0);
            }
        });

        heightOptions1Items.clear();
        heightOptions2Items.clear();
        // The first column holds whole units 0 to 230, which is 231 entries.
        for (int i=0; i<=230; i++) {
            heightOptions1Items.add(i+"");
        }
        // The second column gets one list of the digits 0 to 9 for each of the 231 whole values,
        // because the picker expects one nested list per first-column entry.
        for (int i=0; i<=230; i++) {
            ArrayList<String> heightoptions2Items_01 = new ArrayList<>();
            for (int j = 0; j < 10; j++) {
                heightoptions2Items_01.add(j+"");
            }
            heightOptions2Items.add(heightoptions2Items_01);
        }
        heightOptions.setPicker(heightOptions1Items, heightOptions2Items,true);
        heightOptions.setLabels(".", "");
//设置默认选中的项目
        heightOptions.setSelectOptions(0,0);
//监听确定选择按钮
        heightOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            // The text is built from the two columns' strings; for example, indices 172 and 5 give
            // "172" + "." + "5" = "172.5".
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = heightOptions1Items.get(options1)
                        +"."
                        + heightOptions2Items.get(options1)
                        .get(option2);
                heightView.setText(tx);
            }
        });
        weightViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weightOptions.showAtLocation(weightView, Gravity.BOTTOM, 0, 0);
            }
        });

        weightOptions1Items.clear();
        weightOptions2Items.clear();
        // The weight picker is built exactly like the height picker: 0 to 230 whole units, each
        // with a tenths digit from 0 to 9.
        for (int i=0; i<=230; i++) {
            weightOptions1Items.add(i+"");
        }
        for (int i=0; i<=230; i++) {
            ArrayList<String> weightoptions2Items_01 = new ArrayList<>();
            for (int j = 0; j < 10; j++) {
                weightoptions2Items_01.add(j+"");
            }
            weightOptions2Items.add(weightoptions2Items_01);
        }
        weightOptions.setPicker(weightOptions1Items, weightOptions2Items,true);
        weightOptions.setLabels(".", "");
//设置默认选中的项目
        weightOptions.setSelectOptions(0,0);
//监听确定选择按钮
        weightOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            // For example, indices 12 and 3 give "12.3" in the weight view.
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = weightOptions1Items.get(options1)
                        +"."
                        + weightOptions2Items.get(options1)
                        .get(option2);
                weightView.setText(tx);
            }
        });

    }

    /**
     * AddChildActivity overrides these three to start from an empty child and create it.
     */
    protected Child readChild(String json) {
        // Rebuilds the Child from the string that Start stored with ObjectToString.
        return (Child) StringToObject(json, Child.class);
    }

    /**
     * Word placed before the success and failure messages in the submit handler.
     */
    protected String action() {
        return "修改";
    }

    /**
     * Request used by the submit handler; its reply goes through RequestListener, where a "200"
     * code triggers the avatar step.
     */
    protected Call<BaseResponse> sendChild(Map<String, Object> map) {
        return RetrofitClient.getInstance().create(BabyService.class).updateChild(map);
    }

    private void updateView(Child currentChild) {
        bloodView = findViewById(R.id.add_child_blood);
        weightView = findViewById(R.id.add_child_weight);
        heightView  = findViewById(R.id.add_child_height);
        // The avatar is loaded from the server path for this childId, with R.drawable.icon_default
        // as the fallback image.
        ImageManager.getInstance().showAvatarImage(RetrofitClient.getInstance().baseUrl() + "baby/resources/portrait/"+currentChild.childId, avatarView, R.drawable.icon_default);
        nicknameView.setText(currentChild.childName);
        // If year is null the birthday is left blank, which isInputLegal then reports as missing;
        // otherwise it becomes year-month-day joined by dashes, the form the submit handler splits
        // again.
        birthdayView.setText(currentChild.year == null ? "" : currentChild.year+"-"+currentChild.month+"-"+currentChild.day);
        bloodView.setText(currentChild.bloodType);
        // Only a sex of "girl" or "boy" selects an image and sets the sex field; any other value
        // leaves sex at 0, so the user has to choose before submitting.
        if(currentChild.sex.equals("girl")) {
            girlSetView.setVisibility(View.VISIBLE);
            girlUnsetView.setVisibility(View.INVISIBLE);
            sex = GIRL;
        }
        else if(currentChild.sex.equals("boy")) {
            boySetView.setVisibility(View.VISIBLE);
            boyUnsetView.setVisibility(View.INVISIBLE);
            sex = BOY;
        }
        weightView.setText(currentChild.weight);
        heightView.setText(currentChild.height);
    }
    /**
     * Set only by onActivityResult; while it is null the submit path skips the avatar upload and
     * finishes right after the profile update.
     */
    private File file;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for ImageSelectorActivity.REQUEST_IMAGE is handled; a cancelled
        // pick keeps any earlier file and the avatar already on screen.
        if (resultCode == RESULT_OK && requestCode == ImageSelectorActivity.REQUEST_IMAGE) {
            // 获取返回的图片列表
            ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra(ImageSelectorActivity.EXTRA_RESULT);
            // Single-selection mode was requested, so the first path in the returned list is the
            // one the user chose.
            file = new File(images.get(0));
            ImageManager.getInstance().clearMemoryCache();
            ImageManager.getInstance().showAvatarImage(String.valueOf(Uri.fromFile(file)), avatarView, R.drawable.icon_default);
        }
    }

    /**
     * Checks run in the order of the chained conditions, and only the first empty field or missing
     * sex is reported, with one message per call.
     */
    private boolean isInputLegal(){
        if (nicknameView.getText().toString().isEmpty()) {
            showMessage("宝贝昵称不能为空");
        } else if (birthdayView.getText().toString().isEmpty()) {
            showMessage("宝贝生日不能为空");
        } else if (sex == 0) {
            showMessage("宝贝性别不能为空");
        } else if (heightView.getText().toString().isEmpty()) {
            showMessage("宝贝身高不能为空");
        } else if (weightView.getText().toString().isEmpty()) {
            showMessage("宝贝体重不能为空");
        } else if (bloodView.getText().toString().isEmpty()) {
            showMessage("宝贝血型不能为空");
        } else {
            return true;
        }
        // Reached after any failed check, once its message has been shown.
        return false;
    }
}
