/*
 * Shows the four-character code of a temporary face-to-face group and polls its member list every
 * three seconds until the user creates a group or topic from it, or leaves. A Timer runs
 * timerTask, which asks FaceToFaceCreateLogic for the members of tempGroupId. Results and failures
 * come back as Messages through WaitHandler to handleMessage, which refreshes the grid adapter or
 * closes the screen. The code and tempGroupId come from the extras FaceToFaceCreateActivity sends.
 * Leaving the screen cancels the timer and, when a positive id is known, quits the temporary
 * group.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.F2FMembersAdapter;
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.logic.FaceToFaceCreateLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机贴手机 等待成员加群
 *
 */
public class FaceToFaceWaitActivity extends BaseActivity {
    private static final String TAG = "FaceToFaceWaitActivity";
    /**
     * Polling interval in milliseconds: 3 × 1000 = 3000.
     */
    private static final int SCHEDULE_PERIOD_TIME = 3 * 1000;
    private NaviBar naviBar;
    private Timer timer;
    /**
     * Four labels, one per code character, filled in order by initParam.
     */
    private TextView[] tvCodes;
    private GridView membersGridView;
    private TextView waitFirstTips;
    private LinearLayout btCreateroot;
    private Button createGroup;
    private Button createTopic;
    private Button joinGroupOrTopic;
    private Context context;
    private F2FMembersAdapter adapter;
    private List<F2FMembersEntity> membersData;
    /**
     * 0 when the "tmpGroupId" extra is absent; timerTask and onDestroy act on it only when it is
     * positive.
     */
    int tempGroupId;
    /**
     * Set from each member update; when non-blank it is the kind passed to joinGroup by the join
     * button.
     */
    String type;

    /**
     * Runs on the Timer's own background thread, not the main thread; with no positive group id it
     * only logs.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (tempGroupId > 0) {
                FaceToFaceCreateLogic.getInstance().getTempGroupMembers(tempGroupId);
            } else {
                LogUtil.d(TAG, "tempGroupId为空");
            }
        }
    };

    private final Handler mHandler = new WaitHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_to_face_wait;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        tvCodes = new TextView[4];
        tvCodes[0] = (TextView) findViewById(R.id.tv_show_code1);
        tvCodes[1] = (TextView) findViewById(R.id.tv_show_code2);
        tvCodes[2] = (TextView) findViewById(R.id.tv_show_code3);
        tvCodes[3] = (TextView) findViewById(R.id.tv_show_code4);
        membersGridView = (GridView) findViewById(R.id.wait_join_member_gridview);
        waitFirstTips = (TextView) findViewById(R.id.wait_join_first_tips);
        btCreateroot = (LinearLayout) findViewById(R.id.bt_create_group_root);
        createGroup = (Button) findViewById(R.id.bt_create_group);
        createTopic = (Button) findViewById(R.id.bt_create_topic);
        joinGroupOrTopic = (Button) findViewById(R.id.bt_join_group);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the adapter that handleMessage creates if none exists yet.
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initParam(Context context) {
        timer = new Timer();
        membersData = new ArrayList<F2FMembersEntity>();
        if (adapter == null) {
            adapter = new F2FMembersAdapter(context);
        }
        membersGridView.setAdapter(adapter);
        // Screens 480 pixels wide or narrower get four columns in the member grid.
        if (CommonUtils.getScreenWidth(this) <= 480) {
            membersGridView.setNumColumns(4);
        }
        String code = getIntent().getStringExtra("code");
        tempGroupId = getIntent().getIntExtra("tmpGroupId", 0);
        if (StringUtil.hasNonBlankText(code)) {
            // Each character goes to the label at the same position; for example, code "5821"
            // fills labels 0 to 3 with 5, 8, 2 and 1.
            for (int index = 0; index < code.length(); index++) {
                if (tvCodes[index] != null) {
                    tvCodes[index].setVisibility(View.VISIBLE);
                    tvCodes[index].setText(String.valueOf(code.charAt(index)));
                }
            }
            // Polling starts at once (delay 0) and only when a code was received; without one the
            // timer is created but nothing is scheduled.
            timer.schedule(timerTask, 0, SCHEDULE_PERIOD_TIME);
        }
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            // These codes stop polling and close the screen without a message.
            case 4124:
            case 12354:
            case 12403:
            case 16401:
                cancelTimerTask();
                finish();
                break;
            case 16393:
                // This code only finishes the screen; the timer is cancelled later in onDestroy.
                finish();
                break;
            case 16404:
                CommonUtils.showToast(getString(R.string.face_to_face_create_failed));
                finish();
                cancelTimerTask();
                break;
            case 16419:
                CommonUtils.showToast(getString(R.string.face_to_face_create_expired));
                finish();
                cancelTimerTask();
                break;
            // Member update: the list is replaced in full with the bundle's "members".
            case 16392:
                if (msg.getData() != null) {
                    Bundle bundle = msg.getData();
                    long groupId = bundle.getLong("groupId");
                    type = bundle.getString("type");
                    ArrayList parcelableArrayList = bundle.getParcelableArrayList("members");
                    membersData.clear();
                    membersData.addAll(parcelableArrayList);
                    if (adapter == null) {
                        adapter = new F2FMembersAdapter(context);
                    }
                    adapter.setData(membersData);
                    adapter.notifyDataSetChanged();

                    // A positive groupId together with a type means a group or topic already
                    // exists, so the create buttons and the first-wait tip give way to a single
                    // join button.
                    if (groupId > 0 && StringUtil.isNotBlank(type)) {
                        waitFirstTips.setVisibility(View.GONE);
                        btCreateroot.setVisibility(View.GONE);
                        joinGroupOrTopic.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 16402:
                CommonUtils.showToast(R.string.face_to_face_create_group_over_num);
                break;
            case 16403:
                CommonUtils.showToast(R.string.face_to_face_create_join_group_over_num);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        createTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both create buttons check connectivity, which shows a toast when offline, before
                // joining with the fixed kind "topic" or "group".
                if (NetworkUtil.checkConnectedWithToast()) {
                    FaceToFaceCreateLogic.getInstance().joinGroup(tempGroupId, "topic");
                }
            }
        });

        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.checkConnectedWithToast()) {
                    FaceToFaceCreateLogic.getInstance().joinGroup(tempGroupId, "group");
                }
            }
        });

        joinGroupOrTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins using the kind reported by the last member update and does nothing until a
                // type has arrived.
                if (StringUtil.isNotBlank(type) && NetworkUtil.checkConnectedWithToast()) {
                    FaceToFaceCreateLogic.getInstance().joinGroup(tempGroupId, type);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //关闭定时
        cancelTimerTask();

        //退出临时群
        if (tempGroupId > 0) {
            // After the timer is stopped so that no further member requests are scheduled, the
            // screen leaves the temporary group if one is known.
            FaceToFaceCreateLogic.getInstance().quitTempGroup(tempGroupId);
        }
    }

    /**
     * Timer.cancel discards scheduled runs and can be called repeatedly; a run already in progress
     * is not interrupted.
     */
    void cancelTimerTask() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Keeps the activity weakly and drops messages once it has been collected.
     */
    private static class WaitHandler extends Handler {
        private final WeakReference<FaceToFaceWaitActivity> activityRef;

        WaitHandler(FaceToFaceWaitActivity activity) {
            activityRef = new WeakReference<FaceToFaceWaitActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FaceToFaceWaitActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
