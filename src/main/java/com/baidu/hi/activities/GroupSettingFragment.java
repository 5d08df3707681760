/*
 * Shows the user's groups in a list and lets the user change each group's scheme through a
 * single-choice dialog. Loading goes through DataLoader with task id 4097: loadData fills the
 * groups field and loadFinish pushes it into the adapter. The same load is repeated when message
 * 4113 reaches the handler registered with UIEvent in onCreate and removed in onDestroy. The
 * adapter reports scheme taps through schemeListener, which calls showSchemeDialog. Subclasses
 * reuse this flow by overriding getHandler, createAdapter, initListener, showSchemeDialog,
 * loadData and loadFinish.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupSettingAdapter;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.entity.Group;
import com.baidu.hi.image.BitmapCache;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.ui.NotificationFragment;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GroupSettingFragment extends NotificationFragment implements ImageCallback, DataLoadListener {
    ListView listView;
    GroupSettingAdapter adapter;
    /**
     * Result of the last loadData for task 4097; null until a load has run, which loadFinish
     * checks.
     */
    private List<Group> groups;

    private View emptyView = null;

    /**
     * Scheme dialog last shown, kept so a new dialog can dismiss the old one and so the item
     * listener can close it.
     */
    Dialog mSchmeDialog;
    /**
     * Registration goes through getHandler(), so a subclass overriding that method registers its
     * own handler instead of this one.
     */
    private final Handler handler = new MessageHandler(this);

    public static GroupSettingFragment newInstance(){
        return new GroupSettingFragment();
    }

    /**
     * Holds the fragment only weakly so a handler still registered with UIEvent does not keep a
     * destroyed fragment in memory; messages arriving after the fragment is collected are dropped.
     */
    private static class MessageHandler extends Handler{
        private final WeakReference<GroupSettingFragment> activityRef;
        MessageHandler(GroupSettingFragment fragment){
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupSettingFragment fragment = activityRef.get();
            if(fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * 4113 reloads the group list, but only once the adapter exists, that is after onViewCreated;
     * 66047 shows the R.string.group_scheme_setting_success toast.
     */
    void handleMessage(Message msg){
        switch(msg.what){
            case 4113: {
                if (adapter != null) {
                    DataLoader.getInstance().loadWithCallback(getActivity(), 4097, this);
                }
            }
            break;
            case 66047: {
                CommonUtils.showToast(R.string.group_scheme_setting_success);
            }
            break;
        }
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Goes through the overridable showSchemeDialog, so a subclass's adapter event opens the
     * subclass's dialog; evt is ignored.
     */
    final GroupSetting.GroupEventListener schemeListener = new GroupSetting.GroupEventListener() {
        @Override
        public void onGroupEvent(long gid, int evt) {
            showSchemeDialog(gid);
        }
    };

    /**
     * Starts with an empty list; items arrive later through updateItems in loadFinish.
     */
    GroupSettingAdapter createAdapter(Context context) {
        return new GroupSettingAdapter.GroupSettingItemAdapter(context, listView, new ArrayList<>(), schemeListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events keep arriving while the view
        // itself is destroyed and recreated between those calls.
        UIEvent.getInstance().registerHandler(getHandler());
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, hence the suppressed lint warning; the fragment framework
        // attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_setting_group, null, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.group_setting_list);
        emptyView = view.findViewById(R.id.empty);
        // The adapter must exist before the first load starts, because loadFinish only updates an
        // existing adapter.
        initParam(getActivity());
        initListener(getActivity());
    }

    private void initParam(Context context) {
        adapter = createAdapter(context);
        // The list shows the empty view while the adapter has no items, for example before the
        // first load finishes.
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
    }

    /**
     * Starts the first load of task 4097; DataLoader calls back loadData and loadFinish on this
     * fragment.
     */
    void initListener(Context context) {
        DataLoader.getInstance().loadWithCallback(getActivity(), 4097, this);
    }

    @Override
    public void onImageResponse(final ImageResult imageResult) {
        // All view work is posted through runOnMainThread; failed results and display types other
        // than 4 are ignored.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
            if (imageResult.isSucceeded()) {
                switch (imageResult.getImageRequest().displayImageType) {
                    case 4: {
                        long id = imageResult.getImageRequest().targetId;
                        // Finds the row icon by tag; the id is boxed to a Long, so only a row
                        // tagged with an equal Long matches.
                        ImageView iconView = (ImageView) listView.findViewWithTag(id);
                        if (imageResult.getBitmap() != null && iconView != null) {
                            Bitmap bitmap = imageResult.getBitmap();
                            iconView.setImageBitmap(bitmap);
                            // The bitmap is cached under the request's file name only when it was
                            // actually shown.
                            BitmapCache.put(bitmap, imageResult.getImageRequest().fileFullName);
                        }
                    }
                    break;
                }
            }
            }
        });
    }

    /**
     * Any open scheme dialog is dismissed first, even when the group then has gid 0 or scheme 0
     * and no new dialog follows.
     */
    void showSchemeDialog(long gid){
        final Group group = GroupLogic.getInstance().getGroup(gid);
        if(mSchmeDialog != null){
            mSchmeDialog.dismiss();
        }
        if(group.gid == 0 || group.scheme == 0)
            return;
        // row of the current scheme in the choice list
        int checkedIndex ;
        // Example: scheme 5 pre-checks row 2, schemes 2 and 4 both pre-check row 1, and any
        // unknown scheme falls back to row 0.
        switch (group.scheme){
            case 1:
                checkedIndex = 0;
                break;
            case 5:
                checkedIndex = 2;
                break;
            case 3:
                checkedIndex = 3;
                break;
            case 4:
                checkedIndex = 1;
                break;
            case 2:
                checkedIndex = 1;
                break;
            default:
                checkedIndex = 0;
                break;
        }
        FragmentActivity context = getActivity();
        // When the fragment is detached no dialog is built, and mSchmeDialog keeps the already
        // dismissed one.
        if (context != null) {
            mSchmeDialog = DialogLogic.getInstance().showAdapterDialog(getActivity(),
                    getString(R.string.msg_scheme_setting_title_general),
                    new SingleChoiceAdapter(context, R.array.group_scheme_strs, checkedIndex),
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // scheme chosen by the selected row
                            int scheme = 1;
                            // Reverses the mapping above: row 1 gives 4, row 2 gives 5, row 3
                            // gives 3, any other row gives 1. For a group with scheme 2, row 1 is
                            // pre-checked, but tapping it yields 4, which differs, so 4 is sent.
                            switch(position){
                                case 1:
                                    scheme = 4;
                                    break;
                                case 3:
                                    scheme = 3;
                                    break;
                                case 2:
                                    scheme = 5;
                                    break;
                            }

                            // Tapping the active scheme only closes the dialog; otherwise the new
                            // scheme is sent for the group before the dialog closes.
                            if (group.scheme == scheme) {
                                if (mSchmeDialog.isShowing())
                                    mSchmeDialog.dismiss();
                            } else {
                                SettingLogic.getInstance().sendPeerCommand(group.gid, scheme);
                                if (mSchmeDialog.isShowing())
                                    mSchmeDialog.dismiss();
                            }
                        }
                    }, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UIEvent.getInstance().unregisterHandler(getHandler());
    }

    @Override
    public void loadData(int taskId) {
        // Only task 4097 belongs to this class; other ids are ignored, leaving subclasses free to
        // use their own.
        if (taskId == 4097) {
            groups = GroupLogic.getInstance().listGroupsForSort();
        }
    }

    @Override
    public void loadFinish(int taskId) {
        // Skips the update if loading produced nothing or the view was never created.
        if (taskId == 4097 && groups != null && adapter != null) {
            adapter.updateItems(groups);
        }
    }
}
