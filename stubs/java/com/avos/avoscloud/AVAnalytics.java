// Stand-in for the AVOS Cloud (LeanCloud) analytics SDK's AVAnalytics. The analytics service is
// not rebuilt: the page calls do nothing.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
