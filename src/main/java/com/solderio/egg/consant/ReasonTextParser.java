/*
 * Maps an alert reason code to its display text.
 */
package com.solderio.egg.consant;

/**
 * Alert reasons 1 to 3 come from ContinueService, 4 to 6 from SleepGuardService.
 */
public class ReasonTextParser {

    /**
     * Any value outside 1 to 6, including 0 and negatives, falls to the default text rather than
     * failing.
     */
    public static String parseReasonText(int reason) {
        switch (reason) {
            case 1:
                return "体温过低";
            case 2:
                return "体温过高";
            case 3:
                return "蓝牙设备已断开";
            case 4:
                return "宝宝趴睡";
            case 5:
                return "宝宝踢被子，小心着凉";
            case 6:
                return "宝宝发烧了";
            default:
                return "未知报警";
        }
    }
}
