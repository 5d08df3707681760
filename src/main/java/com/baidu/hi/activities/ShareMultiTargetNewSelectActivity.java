/*
 * Lets the user pick share targets, either from a list of apps (when a positive
 * "forward_to_app_from" extra is given) or from a list of VIP conversations with a strip of
 * selected avatars above a confirm button. The current picks live in selectedIds, a SparseArray
 * from target type to a list of ids. In conversation mode, the header container's add and remove
 * callbacks keep selectedIds and the adapter's selected flags in step with the avatars. A pick is
 * handed to selectActivity through onSelectFinish, but only when the parameters' limit is 1. Back
 * in conversation mode reopens the multi-target screen with the current picks, then closes this
 * one.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ForwardToAppsAdapter;
import com.baidu.hi.adapter.ShareMultiTargetConversationAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CopyableSparseArray;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the header container's child listener so each avatar added or removed there updates
 * the button, the scroll position and selectedIds.
 */
public class ShareMultiTargetNewSelectActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {

    private static final String TAG = "ShareMultiTargetNewSelectActivity";

    private NaviBar naviBar;
    private LinearLayout bottomLayout;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private HorizontalSmoothScrollView contactsSelectScroll;
    private Button btnContactsSelect;
    private ListView listView;
    /**
     * Maps a target type to its chosen ids; multiSelect and removeSelect drop a type once its list
     * is empty, and select keeps a single id under type 10 for apps.
     */
    SparseArray<List<Long>> selectedIds = new SparseArray<>();
    /**
     * Receives the final pick; it is only assigned when getSecondActivity returns non-null, and
     * pick handling does nothing while it stays null.
     */
    SelectActivity selectActivity;
    SelectParameters mSelectParameters;

    private List<Long> vipIds;
    private Map<Long, String> vipPersonName;

    /**
     * Stays 0 unless the extras carry a "parameters" parcelable; a value above 0 switches the
     * screen to app mode.
     */
    private int forwardAppFrom;

    /**
     * Holds either a ForwardToAppsAdapter or a ShareMultiTargetConversationAdapter; it stays null
     * when forwardAppFrom is 0 and the parameters carry no VIP ids.
     */
    BaseAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_target_new_target;
    }

    @Override
    protected void initView(Context context) {
        naviBar = findViewById(R.id.navibar_layout);
        listView = findViewById(R.id.new_target_ls);
        bottomLayout = findViewById(R.id.bottom_layout);
        contactsSelectScroll = findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = findViewById(R.id.btn_contacts_select);
    }

    @Override
    protected void initParam(Context context) {
        //英文模式，特殊处理按钮宽度以适配语言
        if(!PreferenceUtil.getLanguageTag().equals("zh")) {
            ViewGroup.LayoutParams layoutParams = btnContactsSelect.getLayoutParams();
            layoutParams.width = CommonUtils.dip2px(this, 105);
            btnContactsSelect.setLayoutParams(layoutParams);
        }
        Bundle config = getIntent().getExtras();
        // Parameters and the app-mode flag are read only together, so without a "parameters"
        // parcelable forwardAppFrom keeps its default of 0.
        if(config != null && config.getParcelable("parameters") != null) {
            mSelectParameters = config.getParcelable("parameters");
            forwardAppFrom = config.getInt("forward_to_app_from", 0);
        }
        BaseBridgeActivity activity = getSecondActivity();

        if(activity != null) {
            selectActivity = activity;
        }

        if(mSelectParameters != null) {
            naviBar.setTitle(mSelectParameters.getNotice());
            vipIds = mSelectParameters.getVipIds();
            vipPersonName = mSelectParameters.getVipPersonName();
        }

        // App mode wins over the VIP list and hides the bottom confirm bar; if an earlier multi
        // selection was passed in, a one-button cancelable dialog is shown instead of restoring
        // it.
        if(forwardAppFrom > 0) {
            naviBar.setTitle(getString(R.string.send_to_app_apps));
            bottomLayout.setVisibility(View.GONE);
            adapter = new ForwardToAppsAdapter(context, forwardAppFrom);
            if(config != null && config.get("multi_select_id_key") != null) {
                DialogLogic.getInstance().showTopDialogCancelable(null
                        , getString(R.string.share_multi_to_app), getString(R.string.msg_delete_i_know), null, false);

            }
        } else if(vipIds != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            adapter = new ShareMultiTargetConversationAdapter(context, vipIds, vipPersonName);
            if(config != null && config.get("multi_select_id_key") != null) {
                // Takes over the selection passed back from the multi-target screen; once the
                // adapter invokes the finish callback, updateVipListContainer marks those ids in
                // the list and the avatar strip.
                selectedIds = (SparseArray<List<Long>>) config.get("multi_select_id_key");
                ((ShareMultiTargetConversationAdapter)adapter).setActivity(new OnFinishCallback(){

                    @Override
                    public void finish() {
                        ShareMultiTargetNewSelectActivity.this.updateVipListContainer(selectedIds);
                    }
                });
            }
        }

        listView.setAdapter(adapter);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        naviBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored when there is no adapter or the row has no item.
                if(adapter == null || adapter.getItem(position) == null) {
                    return;
                }
                if(adapter instanceof ForwardToAppsAdapter) {
                    EappEntity item = (EappEntity)adapter.getItem(position);
                    // An app row is picked by its agent id under type 10, through select, which
                    // discards any earlier pick.
                    ShareMultiTargetNewSelectActivity.this.select(item.getAgentId(), 10);
                } else {
                    ShareMultiTargetConversationAdapter multiTargetConversationAdapter = (ShareMultiTargetConversationAdapter)adapter;
                    SelectableContact selectableContact = multiTargetConversationAdapter.getSelectItem(position);

                    // At most 9 avatars: choosing a tenth unselected contact shows a tip dialog,
                    // but deselecting is always allowed.
                    if (contactsSelectHeaderContainer.getChildCount() >= 9 && !selectableContact.isSelected()) {
                        DialogLogic.getInstance().showTopDialogCancelable(null, getString(R.string.share_multi_conf_max_members_tips),
                                getString(R.string.button_iknow), null, false);
                    } else {
                        if (selectableContact.isSelected()) {
                            // Deselection removes the avatar that matches the contact's opposite
                            // uid; the selected flag is only cleared here when such an avatar is
                            // found.
                            View tempView = getHeaderWapperByOppositeUid(selectableContact.getOppositeUid());
                            if (tempView != null) {
                                contactsSelectHeaderContainer.removeView(tempView);
                                selectableContact.setSelected(false);
                            }
                        } else {
                            ShareMultiTargetNewSelectActivity.this.addSelectedFriend(selectableContact, position);
                        }
                        // Passes the contact's new selected state back to the adapter for this
                        // row.
                        multiTargetConversationAdapter.updateSelection(position, selectableContact);
                    }
                }
            }
        });

        // Avatar add and remove notifications come back through the listener methods at the end of
        // this class.
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        btnContactsSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirm only acts when the limit is 1 and a receiver exists; when that receiver
                // has no select callback, ShareLogic.selectVCardTarget is called on it before
                // onSelectFinish.
                if (mSelectParameters.getLimit() == 1
                        && ShareMultiTargetNewSelectActivity.this.selectActivity != null) {
                    if(ShareMultiTargetNewSelectActivity.this.selectActivity.getSelectCallback() == null) {
                        ShareLogic.getInstance().selectVCardTarget(selectActivity);
                    }
                    selectActivity.onSelectFinish(new Activity[]{ShareMultiTargetNewSelectActivity.this}, selectedIds);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In conversation mode, back copies the picks into a CopyableSparseArray under
        // "multi_select_id_key", registers a callback and reopens the multi-target screen; in app
        // mode it only closes this screen.
        if(forwardAppFrom == 0) {
            Bundle b = new Bundle();
            if(selectedIds.size()>0) {
                CopyableSparseArray<List<Long>> tempSparseArray = new CopyableSparseArray<>(selectedIds.size());
                tempSparseArray.putAll(selectedIds);
                b.putSerializable("multi_select_id_key", tempSparseArray);
            }
            // The callback's Parcelable methods write nothing, so it holds no state of its own
            // beyond the references it captures.
            SelectCallback<Long> callback = new SelectCallback<Long>() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel, int i) {

                }

                @Override
                public void onSelectFinish(Activity[] args, SparseArray<List<Long>> ids) {
                    // A null array counts as empty, and this activity is appended last; for
                    // example, args [A, B] become [A, B, this], so the receiver gets both screens.
                    if (args == null)
                        args = new Activity[0];

                    Activity[] dst = new Activity[args.length + 1];
                    System.arraycopy(args, 0, dst, 0, dst.length - 1);

                    dst[dst.length - 1] = ShareMultiTargetNewSelectActivity.this;

                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectFinish(dst, ids);
                    }
                }
            };
            setSelectCallback(callback);
            ActivityNavigator.startShareMultiTargetSelect(this, mSelectParameters, b);
        }
        finish();
    }

    /**
     * Single pick: the map is cleared first, so the list lookup always finds nothing and starts
     * fresh; select(42, 10) leaves exactly {10: [42]}, and it is delivered only when the limit is
     * 1.
     */
    void select(long imid, int type) {
        LogUtil.d(TAG, "imid->" + imid);
        LogUtil.i(TAG, "ShareMultiTargetNewSelectActivity::select imid->" + imid + "type->" + type);
        // 单选，直接发送
        selectedIds.clear();
        List<Long> ids = selectedIds.get(type);
        if (ids == null)
            ids = new ArrayList<>();

        ids.add(imid);
        selectedIds.put(type, ids);

        if (mSelectParameters.getLimit() == 1
                && this.selectActivity != null) {
            if(this.selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectFinish(new Activity[]{this}, selectedIds);
        }
    }

    /**
     * Adds the id to its type's list at most once; the list is never empty after that, so the put
     * branch is the one taken.
     */
    private void multiSelect(long imid, int type) {
        LogUtil.i(TAG, "ShareMultiTargetNewSelectActivity::select imid->" + imid + "type->" + type);
        List<Long> ids = selectedIds.get(type);
        if (ids == null)
            ids = new ArrayList<>();

        if(!ids.contains(imid)) {
            ids.add(imid);
        }

        if(ids.size()!=0) {
            selectedIds.put(type, ids);
        } else {
            selectedIds.remove(type);
        }

    }
    /**
     * Casting to Long makes List.remove drop the matching value rather than treating imid as an
     * index; a type whose list becomes empty is removed from the map.
     */
    private void removeSelect(long imid, int type) {
        LogUtil.i(TAG, "ShareMultiTargetNewSelectActivity::removeSelect imid->" + imid + "type->" + type);
        List<Long> ids = selectedIds.get(type);
        if (ids == null)
            ids = new ArrayList<>();

        ids.remove((Long)imid);

        if(ids.size()!=0) {
            selectedIds.put(type, ids);
        } else {
            selectedIds.remove(type);
        }
    }

    /**
     * For each id under each type, a contact found in the adapter is marked, synced and given an
     * avatar unless it already has one; an id missing from the list gets a new SelectableContact
     * built from ContactManager's head md5 and the type key.
     */
    void updateVipListContainer(SparseArray<List<Long>> ids) {
        for(int i=0;i<ids.size();i++) {
            List<Long> list = ids.valueAt(i);
            for(Long id: list) {
                SelectableContact selectableContact = ((ShareMultiTargetConversationAdapter) adapter).findItemById(id);
                if (selectableContact != null) {
                    selectableContact.setSelected(true);
                    ((ShareMultiTargetConversationAdapter) adapter).syncSelection(selectableContact);
                    if (getHeaderWapperByOppositeUid(id) == null) {
                        addSelectedFriend(selectableContact, -1);
                    }
                } else {
                    View view = getHeaderWapperByOppositeUid(id);
                    if (view == null) {
                        String headMd5 = ContactManager.getInstance().getContact(id).getHeadMd5();
                        SelectableContact shareContactsSelectSort = new SelectableContact(id, ids.keyAt(i), headMd5);
                        shareContactsSelectSort.setSelected(true);
                        addSelectedFriend(shareContactsSelectSort, -1);
                    }
                }
            }
        }
    }

    /**
     * Scans the avatars in order and returns the first one whose contact has the given opposite
     * uid, or null; each child is cast to ContactsSelectHeaderWapper.
     */
    View getHeaderWapperByOppositeUid(long imid) {
        View tempView;
        int count = contactsSelectHeaderContainer.getChildCount();
        for(int i=0;i<count;i++) {
            tempView = contactsSelectHeaderContainer.getChildAt(i);
            if ((((ContactsSelectHeaderWapper) tempView).getShareContactsSelectSort() != null)
                    && ((ContactsSelectHeaderWapper) tempView).getShareContactsSelectSort().getOppositeUid() == imid) {
                return tempView;
            }
        }
        return null;
    }

    /**
     * Builds a square avatar sized by chat_head with a px_15 left margin, loads the head image by
     * md5 with a default icon, and attaches the contact before adding it to the container;
     * position is -1 for avatars not added by a list click.
     */
    void addSelectedFriend(SelectableContact sort, int position) {
        ContactsSelectHeaderWapper contactsSelectHeaderWapper = new ContactsSelectHeaderWapper(
                this, contactsSelectHeaderContainer, true);

        int headerWidthAndHeight = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(headerWidthAndHeight, headerWidthAndHeight);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);

        contactsSelectHeaderWapper.setLayoutParams(layoutParams);
        long contactId = sort.getOppositeUid();
        String headMd5 = sort.getHeadMd5();
        ImageLoader2.getInstance().loadImage(headMd5, R.drawable.default_headicon_online, contactsSelectHeaderWapper,
                contactId, true, TAG);
        contactsSelectHeaderWapper.setPosition(position);
        contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
        contactsSelectHeaderWapper.setShareContactsSelectSort(sort);
        contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        sort.setSelected(true);
    }

    @Override
    public void onChildNumChanged() {
        int childNum = contactsSelectHeaderContainer.getChildCount();
        // The confirm label is formatted with the current avatar count, and the button is enabled
        // only while at least one avatar is shown.
        btnContactsSelect.setText(String.format(getResources().getString(R.string.contacts_select_complete), childNum));
        if (childNum > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View childView) {
        // Removing an avatar removes its id from selectedIds, clears the selected flag and
        // refreshes the list; the adapter is cast to the conversation adapter here.
        if (childView instanceof ContactsSelectHeaderWapper) {
            SelectableContact sort = ((ContactsSelectHeaderWapper) childView)
                    .getShareContactsSelectSort();
            if (sort != null) {
                removeSelect(sort.getOppositeUid(), sort.getType());
                sort.setSelected(false);
                ((ShareMultiTargetConversationAdapter) adapter).syncSelection(sort);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onChildAdded() {
        // Scrolling to the container's full width brings the newest avatar, added at the end, into
        // view.
        contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    @Override
    public void onChildAdded(View childView) {
        // Mirror of onChildRemoved: the avatar's id is added once to selectedIds, and the list row
        // is marked and redrawn.
        if (childView instanceof ContactsSelectHeaderWapper) {
            SelectableContact sort = ((ContactsSelectHeaderWapper) childView)
                    .getShareContactsSelectSort();
            if (sort != null) {
                multiSelect(sort.getOppositeUid(), sort.getType());
                sort.setSelected(true);
                ((ShareMultiTargetConversationAdapter) adapter).syncSelection(sort);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
