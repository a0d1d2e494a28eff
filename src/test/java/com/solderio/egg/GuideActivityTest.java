/*
 * Starts the guide screen directly, without Phone, and clicks the sleep guarding row. It then
 * checks that a dialog with that guide's title and text opens and that its close button dismisses
 * it.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void aGuideRowOpensItsAlert() {
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        assertEquals("用户指南", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());

        activity.findViewById(R.id.guide_sleep).performClick();

        // The latest dialog shown is the one the click opened, since nothing else opens a dialog
        // here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("睡眠守护", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.alert_detail)).getText().toString().startsWith("将“宝蛋儿”与磁扣配合"));
        dialog.findViewById(R.id.alert_close).performClick();
        assertTrue(!dialog.isShowing());
    }
}
