/*
 * Logs in with the seeded account, opens the baby info screen, and checks children both on screen
 * and in the simulated server's state dump. Helpers choose a value through a field's picker, save
 * and expect a toast, and find a child's line in the server state by id. The add test expects
 * saving to name the first empty field in a fixed order and creates child 3 only once every field
 * is filled. The edit test expects picked values and a new avatar to reach the server and the
 * profile.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The children: the default child's profile, the list, adding and editing a child. */
public class ChildrenTest extends AppTest {

    private void open(String... steps) throws Exception {
        start();
        login();
        act("click 宝贝信息");
        act(steps);
    }

    private void pick(String field, String value) throws Exception {
        // Opens the field's picker, chooses the value and confirms; the field name forms part of
        // the container id.
        act("click add_child_" + field + "_container", "choose " + value, "click 确定");
    }

    private void save(String toast) throws Exception {
        act("click 保存");
        // The toast must fill a whole screen line, so a longer toast that only starts with this
        // text fails.
        assertTrue(screen().contains("[toast] " + toast + "\n"));
    }

    private String child(String id) {
        for (String line : phone.server.state().split("\n")) {
            // Matching the id followed by a comma keeps id 1 from matching the line for id 10.
            if (line.startsWith("  {childId=" + id + ",")) {
                return line;
            }
        }
        // Null means the server holds no child with that id.
        return null;
    }

    private String nickname() {
        return ((TextView) phone.top().findViewById(R.id.add_child_nickname)).getText().toString();
    }

    @Test
    public void profileShowsTheDefaultChildAndOpensListAndEditor() throws Exception {
        open();
        assertTrue(screen().contains("小米粒\n生日：\n2023-5-12\n身高：\n78cm\n体重：\n10.5kg\n血型：\nA型\n"));
        // Opening the profile stores the default child's id, here 1.
        assertEquals("1", prefs().getString("PREF_DEFAULT_CHILD_ID", null));
        act("click 宝贝管理");
        assertTrue(phone.top() instanceof ChildListActivity);
        act("back", "click edit_cur_child");
        assertTrue(phone.top() instanceof EditChildActivity);
        assertEquals("小米粒", nickname());
    }

    @Test
    public void listTogglesEditButtonsAndARowEditsItsChild() throws Exception {
        open("click 宝贝管理");
        // In view mode each row shows only the default marker; edit mode adds an edit button to
        // every row.
        assertTrue(screen().contains("小米粒\n默认\n豆豆\n＋ 添加宝贝\n"));
        act("click header_right_button");
        assertTrue(screen().contains("小米粒\n默认\n编辑\n豆豆\n编辑\n"));
        act("click header_right_button");
        assertTrue(screen().contains("小米粒\n默认\n豆豆\n＋"));
        // The third toggle turns edit mode back on, so the second row's edit button can be
        // clicked.
        act("click header_right_button");
        ((ListView) phone.top().findViewById(R.id.child_list)).getChildAt(1).findViewById(R.id.item_child_edit).performClick();
        act("wait 0.3");
        assertTrue(phone.top() instanceof EditChildActivity);
        assertEquals("豆豆", nickname());
    }

    @Test
    public void addOpensTheFormAndWhileMeasuringAsksToStopFirst() throws Exception {
        open("click 宝贝管理", "click child_bottom");
        assertTrue(phone.top() instanceof AddChildActivity);
        // The add form opens with isDefault "0" for a new child.
        assertEquals("0", phone.top().getIntent().getStringExtra("isDefault"));
        // Marks a continuous measurement as running, so the next add asks for confirmation first.
        prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", true).putString("PREF_BLUETOOTH_DATA", "36.8").commit();
        act("back", "click child_bottom");
        assertTrue(phone.top() instanceof ChildListActivity);
        assertTrue(screen().contains("检测到正在连续测量，添加孩子将关闭连续测量，您确定继续操作？"));
        act("click 确定");
        assertTrue(phone.top() instanceof AddChildActivity);
        // Confirming clears the flag and empties the stored readings before the form opens.
        assertFalse(prefs().getBoolean("PREF_CHEST_CONTINUE_OPEN", true));
        assertEquals("", prefs().getString("PREF_BLUETOOTH_DATA", null));
    }

    @Test
    public void addingAChildAsksForEachEmptyFieldInOrderThenSaves() throws Exception {
        open("click 宝贝管理", "click child_bottom");
        save("宝贝昵称不能为空");
        act("type add_child_nickname 花花");
        save("宝贝生日不能为空");
        // A leap day, 2024-2-29, which the server stores zero-padded as month 02, day 29.
        pick("birthday", "2024-2-29");
        save("宝贝性别不能为空");
        act("click boy_unset");
        save("宝贝身高不能为空");
        // Height is picked as whole and tenth parts, 75 and 5 giving 75.5; weight 9 and 8 gives
        // 9.8.
        pick("height", "75 5");
        save("宝贝体重不能为空");
        pick("weight", "9 8");
        save("宝贝血型不能为空");
        assertEquals(null, child("3"));
        pick("blood", "AB");
        act("click 保存");
        assertEquals("  {childId=3, childName=花花, isDefault=0, year=2024, month=02, day=29, height=75.5, weight=9.8,"
                + " bloodType=AB, sex=boy, username=13800000000} avatar=none", child("3"));
        assertTrue(phone.top() instanceof ChildListActivity);
        assertTrue(screen().contains("豆豆\n花花\n"));
    }

    @Test
    public void editingAChildSavesPickedValuesAndAvatar() throws Exception {
        // The photo command makes ic_launcher.png available, which the avatar step later clicks by
        // name.
        open("photo src/main/res/drawable/ic_launcher.png", "click edit_cur_child");
        pick("blood", "B");
        pick("height", "80 2");
        pick("birthday", "2023-6-1");
        act("click add_child_avatar_image_view", "click ic_launcher.png", "click 保存");
        String child = child("1");
        // Weight and sex keep their stored values, 10.5 and girl, since they were not picked.
        assertTrue(child, child.contains("year=2023, month=06, day=01, height=80.2, weight=10.5, bloodType=B, sex=girl"));
        assertFalse(child.endsWith("avatar=none"));
        assertTrue(phone.top() instanceof BabyInfoActivity);
        // After editing, the profile shows the date zero-padded, unlike the 2023-5-12 seen before.
        assertTrue(screen().contains("小米粒\n生日：\n2023-06-01\n身高：\n80.2cm\n体重：\n10.5kg\n血型：\nB型\n"));
    }
}
