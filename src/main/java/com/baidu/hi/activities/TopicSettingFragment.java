/*
 * Reuses the group settings screen for topics. It keeps the parent's list, adapter and loading
 * flow, but loads with task id 4098, builds a topic adapter and opens a topic scheme dialog. The
 * parent's onCreate and onDestroy call getHandler(), so they register and unregister this class's
 * own handler, which reloads on messages 12380 and 12382. The parent's schemeListener calls
 * showSchemeDialog, so adapter scheme taps land in the override here.
 */
package com.baidu.hi.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupSettingAdapter;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.task2.DataLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopicSettingFragment extends GroupSettingFragment {

    /**
     * Filled by loadData for task 4098 and read by loadFinish.
     */
    private List<Topic> topics;

    /**
     * Hides the parent's field of the same name; only this class's dialog code uses it.
     */
    Dialog mSchmeDialog;
    /**
     * Returned by getHandler, so this handler rather than the parent's is the one registered with
     * UIEvent.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Creates the topic variant; the inherited newInstance still returns a plain
     * GroupSettingFragment.
     */
    public static TopicSettingFragment newInstance2(){
        return new TopicSettingFragment();
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<TopicSettingFragment> activityRef;
        MessageHandler(TopicSettingFragment fragment){
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TopicSettingFragment fragment = activityRef.get();
            if(fragment != null) {
                fragment.handleMessage(msg);
                super.handleMessage(msg);
            }
        }
    }

    @Override
    void handleMessage(Message msg){
        switch(msg.what){
            case 12380:
            case 12382:{
                if (adapter != null) {
                    DataLoader.getInstance().loadWithCallback(getActivity(), 4098, this);
                }
            }
            break;
        }
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }


    @Override
    protected GroupSettingAdapter createAdapter(Context context) {
        return new GroupSettingAdapter.TopicSettingAdapter(context, listView, new ArrayList<>(), schemeListener);
    }

    @Override
    protected void initListener(Context context) {
        // Same role as in the parent but with task id 4098, the only id that loadData and
        // loadFinish below act on.
        DataLoader.getInstance().loadWithCallback(getActivity(), 4098, this);
    }

    @Override
    protected void showSchemeDialog(long tid) {
        final Topic topic = TopicLogic.getInstance().getTopicOrFetch(tid);
        if(mSchmeDialog != null){
            mSchmeDialog.dismiss();
        }
        if(topic.tid == 0 || topic.scheme == 0)
            return;
        // row of the current scheme in the choice list
        int checkedIndex ;
        switch (topic.scheme){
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
        // Builds the dialog with the local activity reference and builds nothing when the fragment
        // is detached.
        if(context != null) {
            mSchmeDialog = DialogLogic.getInstance().showAdapterDialog(context,
                    getString(R.string.msg_scheme_setting_title_general),
                    new SingleChoiceAdapter(context, R.array.group_scheme_strs, checkedIndex),
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // scheme chosen by the selected row
                            int scheme = 1;
                            // Example: a topic with scheme 5 pre-checks row 2; tapping row 3 gives
                            // scheme 3, which differs, so the topic is changed to 3 and the dialog
                            // closes.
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

                            if (topic.scheme == scheme) {
                                if (mSchmeDialog.isShowing())
                                    mSchmeDialog.dismiss();
                            } else {
                                TopicLogic.getInstance().changeTopicScheme(topic.tid, scheme);
                                if (mSchmeDialog.isShowing())
                                    mSchmeDialog.dismiss();
                            }
                        }
                    }, null);
        }
    }

    @Override
    public void loadData(int taskId) {
        // Ignores the parent's task 4097, so group data is never loaded here.
        if (taskId == 4098) {
            topics = TopicLogic.getInstance().getTopicList() ;
        }
    }

    @Override
    public void loadFinish(int taskId) {
        // Updates only when the topic list was loaded and the adapter exists.
        if (taskId == 4098 && topics != null && adapter != null) {
            adapter.updateItems(topics);
        }
    }
}
