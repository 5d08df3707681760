/*
 * Records one forward-to-several-targets action in shared static fields, sends it through
 * BusinessReport.reportForwardMsg, logs the same values and then resets every field. Callers set
 * the public fields first and then call reportShareMultiAction or reportShareMultiActionOperate.
 * That call derives forwardDest and userCount from the chosen targets before sending.
 */
package com.baidu.hi.utils;

import android.util.SparseArray;

import java.util.List;

/**
 * 转发(分享)多人行为上报.
 */
public class ShareMultiActionReportUtil {

    public static int entry = 5;
    public static int operate = 1;
    public static int forwardFrom = 0;
    /**
     * Holds bit flags added by countTargets; it starts from 0 only because the previous report
     * ended with resetCounters.
     */
    private static int forwardDest = 0;
    public static int msgCount = 1;
    private static int userCount = 0;   //用户数.
    public static int addMsg = 0;
    static int clickUserHeadImgCount = 0;
    static int clickGroupHeadImgCount = 0;
    public static int numAlarmCount = 0;


    public static void reportShareMultiAction(final SparseArray<List<Long>> targets) {
        reportShareMultiActionOperate(targets, false);
    }

    public static void reportShareMultiActionOperate(final SparseArray<List<Long>> targets,
                                                     final boolean isCancel) {
        if (null != targets) {
            ShareMultiActionReportUtil.countTargets(targets);
            // Targets are counted even when cancelling; only operate becomes 5. A null targets map
            // also reports operate 5, with forwardDest and userCount still 0 from the last reset.
            if (isCancel) {
                operate = 5;
            }
        } else {
            operate = 5;
        }
        BusinessReport.reportForwardMsg(entry, operate, forwardFrom, forwardDest, msgCount,
                userCount, addMsg, clickUserHeadImgCount, clickGroupHeadImgCount, numAlarmCount);

        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("ShareMultiActionReport{")
                .append("ENTRY=")
                .append(entry)
                .append(", OPERATE=")
                .append(operate)
                .append(", FORWARD_FROM=")
                .append(forwardFrom)
                .append(", FORWARD_DEST=")
                .append(forwardDest)
                .append(", MSG_COUNT=")
                .append(msgCount)
                .append(", USER_COUNT=")
                .append(userCount)
                .append(", ADD_MSG=")
                .append(addMsg)
                .append(", CLICK_USER_HEADIMG_CNT=")
                .append(clickUserHeadImgCount)
                .append(", CLICK_GROUP_HEADIMG_CNT=")
                .append(clickGroupHeadImgCount)
                .append(", NUM_ALARM_CNT=")
                .append(numAlarmCount)
                .append('}');
        LogUtil.d("ShareMultiActionReportUtil", messageBuilder.toString());

        // Without this reset, the next report would add its flags and user count onto this one's
        // values.
        resetCounters();
    }

    private static void resetCounters() {
        entry = 5;
        operate = 1;
        forwardFrom = 0;
        forwardDest = 0;
        msgCount = 1;
        userCount = 0;
        addMsg = 0;
        clickUserHeadImgCount = 0;
        clickGroupHeadImgCount = 0;
        numAlarmCount = 0;
    }

    private static void countTargets(final SparseArray<List<Long>> targets) {

        // Each SparseArray key appears once, so each known type adds its flag once and forwardDest
        // works as a bit mask: keys 1 and 6 give 1 + 8 = 9. userCount sums list sizes across all
        // keys, unknown ones included: 3 people and 2 groups give 5.
        for (int index = 0; index < targets.size(); index++) {

            final int conversationType = targets.keyAt(index);
            switch (conversationType) {
                case 1:
                    forwardDest += 1;
                    break;
                case 2:
                    forwardDest += 4;
                    break;
                case 6:
                    forwardDest += 8;
                    break;
                case 7:
                    forwardDest += 16;
                    break;
                default:
                    break;
            }
            userCount += targets.valueAt(index).size();
        }
    }
}
