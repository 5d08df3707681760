/*
 * Shows the profile of a group the user has not joined, using a Group passed in the launching
 * intent, and lets the user send a join request. initParam reads the group, marks corporate groups
 * with a flag icon beside the name, asks GroupLogic to look the group up if it is not known
 * locally, and fills the views through refreshView. The handler then reacts to group events: it
 * closes the page when this group is removed, redraws when newer data for the same gid arrives,
 * and switches to the joined-group page once the group exists locally. onCreate closes the page if
 * group is still null after super.onCreate, and otherwise loads the avatar.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.RoundImageView;

/**
 * 未加入的群的资料页。
 */
public class GroupUnjoinedInfo extends BaseActivity {

    /**
     * Used as the log tag and also passed to the image loader with each avatar request.
     */
    private static final String TAG = "GroupUnjoinedInfo";

    /**
     * 群名称。
     */
    private TextView groupName;

    /**
     * 群号。
     */
    private TextView groupId;

    private RoundImageView groupIcon;

    /**
     * 群公告item。
     */
    private LinearLayout groupAnnouncementLayout;

    /**
     * 群公告内容。
     */
    private TextView groupAnnouncement;

    /**
     * 群简介。
     */
    private TextView groupIntroduction;

    /**
     * The group on display. The handler replaces it when newer data with the same gid arrives; if
     * it is null after setup, the page finishes.
     */
    Group group;

    @SuppressLint("HandlerLeak")
    private final Handler groupInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 群被删除
                case 99: {
                    // The id carried by the event is compared with this page's gid, so removal
                    // events for other groups are ignored.
                    if (UIEvent.getInstance().getFriendId(msg) == group.gid) {
                        CommonUtils.showToast(R.string.chat_group_removed);
                        finish();
                    }
                }
                break;
                // 数据已刷新
                case 12328: {
                    // A refresh is accepted only when its gid matches the group on display, so
                    // data for other groups never overwrites the page.
                    Group newGroup = (Group) msg.obj;
                    if (newGroup != null && group != null && newGroup.gid == group.gid) {
                        group = newGroup;
                        refreshView();
                    }
                }
                break;
                // 本地已有该群时打开群资料页
                case 4113: {
                    long gid = UIEvent.getInstance().getFriendId(msg);
                    // A value of -1 means the event carries no usable id. The page is replaced
                    // only if GroupLogic now holds the group locally; GroupInfo then opens with
                    // the gid under chat_intent_chatId.
                    if (gid != -1L && group != null && gid == group.gid) {
                        Group newGroup = GroupLogic.getInstance().getGroup(gid);
                        if (newGroup != null) {
                            finish();
                            ActivityNavigator.startActivityWithLongExtra(GroupUnjoinedInfo.this, GroupInfo.class,
                                    "chat_intent_chatId", group.gid);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // group has to be filled by the time super.onCreate returns; if it is still null, there is
        // nothing to show.
        if (null == group) {
            finish();
        } else {
            setHeaderImage(group.gid, group.head, group.getDisplayName(), groupIcon);
        }
    }

    /**
     * 初始化群的图标。
     *
     * @param gid
     *         群ID。
     * @param avatarMd5
     *         头像ID。
     * @param defaultTag
     *         默认头像使用的名称。
     * @param headImage
     *         头像控件。
     */
    private void setHeaderImage(long gid, String avatarMd5, String defaultTag, ImageView headImage) {
        // The stored head value is normalized before being used as the image key. The display name
        // and gid are passed along so the loader can fall back to the default group icon.
        String avatarId = Group.normalizeHeadName(avatarMd5);
        ImageLoader2.getInstance().loadImageWithUrl(avatarId, defaultTag,
                R.drawable.default_headicon_group,
                headImage, gid, true, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_info_layout_main_unjoined;
    }

    @Override
    protected void initView(Context context) {
        groupName = (TextView) findViewById(R.id.group_name);
        groupId = (TextView) findViewById(R.id.group_id);
        groupIcon = (RoundImageView) findViewById(R.id.group_icon);
        groupAnnouncementLayout = (LinearLayout) findViewById(R.id.group_announcement_layout);
        groupAnnouncement = (TextView) findViewById(R.id.group_announcement);
        groupIntroduction = (TextView) findViewById(R.id.group_introduction);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        if (null == intent) {
            finish();
        } else {
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                finish();
            } else {
                group = bundle.getParcelable("chat_intent_group_entity");
                String corpIdStr = ActivityNavigator.getStringExtra(this, "corp_id");
                if (null == group) {
                    finish();
                } else {
                    // A corp_id extra, when present, overrides the group's own corpId. For
                    // example, an extra of "12" gives 12 and shows the flag, while no extra and a
                    // corpId of 0 leaves the name plain. Integer.valueOf throws on a non-numeric
                    // extra.
                    int corpId = corpIdStr != null ? Integer.valueOf(corpIdStr) : group.corpId;
                    if (corpId > 0) {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
                        // Bounds have to be set explicitly, because setCompoundDrawables uses the
                        // drawable's bounds as they are.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        groupName.setCompoundDrawables(null, null, drawable, null);
                    }
                    // The lookup result is not read here; refreshView runs at once with the data
                    // from the intent.
                    if (GroupLogic.getInstance().getGroup(group.gid) == null) {
                        GroupLogic.getInstance().findGroup(group.gid);
                    }
                    refreshView();
                }
            }
        }
    }

    /**
     * 刷新界面。
     */
    void refreshView() {
        groupName.setText(group.getDisplayName());
        // A gid of 0 leaves the id field with its layout text.
        if (group.gid != 0) {
            groupId.setText(String.valueOf(group.gid));
        }

        // Two lookups decide the announcement. getGroupCached controls whether the section is
        // visible, and getGroup must also be non-null before the bulletin text is set. A group
        // found only by getGroupCached therefore shows the section with its layout text.
        Group tmpGroup = GroupLogic.getInstance().getGroup(group.gid);
        if (GroupLogic.getInstance().getGroupCached(group.gid) != null) {
            groupAnnouncementLayout.setVisibility(View.VISIBLE);
            if (group.bulletin != null && tmpGroup != null) {
                groupAnnouncement.setText(group.bulletin);
            }
        } else {
            groupAnnouncementLayout.setVisibility(View.GONE);
        }

        if (group.desc != null) {
            groupIntroduction.setText(group.desc);
        }
    }

    @Override
    protected Handler initHandler() {
        return groupInfoHandler;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == 4) {
            finish();
        }
    }

    /**
     * 加入群。
     *
     * @param view
     *         点击的按钮。
     */
    public void buttonGroupJoin(View view) {
        // Joining is refused with a toast when group is null or when the current user's imid
        // equals the group's ownerId.
        if (group != null && AccountUtil.getInstance().getImid() != group.ownerId) {
            LogUtil.i(TAG, "GroupUnjoinedInfo加入群");
            ActivityNavigator.startSendGroupValidateMsg(this, group.getDisplayName(), group.gid);
        } else {
            CommonUtils.showToast(R.string.group_info_null);
        }
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
