/*
 * Shows the user's topics in a list, opens a topic's chat on tap, and lets a long press change the
 * topic's scheme through a list dialog. initTopicView builds the list view, empty view, adapter
 * and listeners on its first call. Later calls only ask the adapter to update its data. onCreate
 * makes the first call and handleMessage makes the rest. Messages reach handleMessage through a
 * static handler that holds the activity weakly and is handed to the base class from initHandler.
 * Scrolling pauses image loading and marks the adapter busy until the list is idle again, and
 * onDestroy stops the adapter's task.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.TopicListAdapter2;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

public class TopicActivity extends BaseActivity {

    private static final String TAG = "TopicActivity";

    private ListView topicListView;

    private NaviBar naviBar;

    private View topicIsEmptyToastView;

    /**
     * Null until the first initTopicView call; that null test is what separates first-time setup
     * from a later data update.
     */
    TopicListAdapter2 topicAdapter;

    /**
     * Created with the activity so initHandler can return this same instance; it forwards every
     * message to handleMessage below.
     */
    private final Handler topicHandler = new TopicActivityHandler(this);

    /**
     * Codes not listed in the switch are ignored. Every listed code does the same thing: it calls
     * initTopicView, which only refreshes the adapter's data once onCreate has built the adapter.
     */
    void handleMessage(Message message) {
        // Messages after which the topic list is refreshed
        switch (message.what) {
            case 0:
            case 17:
            case 12364:
            case 12371:
            case 12378:
            case 12380:
            case 12383:
            case 12384:
            case 12385:
            case 12389:
            case 12390:
            case 12391:
            case 12393:
            case 36885:
            case 36889:
                initTopicView();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // naviBar is assigned in initView; when it is null, the title and bar listeners are
        // skipped but the list is still set up below.
        if (naviBar != null) {
            naviBar.setTitle(getResources().getString(R.string.tab_topic));
            // Back simply finishes this screen; there is no state to save.
            naviBar.setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
            naviBar.setForwardListener(new ConversationMenuClickListener(
                    this, 0, R.id
                            .navibar_layout));
        }
        // First call of initTopicView: the adapter is still null here, so it runs the full setup.
        initTopicView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topic;
    }

    @Override
    protected void initView(Context context) {
        this.naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        // Hands the base class the weak-reference handler, so the messages it delivers end in
        // handleMessage.
        return topicHandler;
    }

    @Override
    protected void initListener(Context context) {

    }

    /**
     * Lazy setup: each view lookup and each listener registration sits behind a null check, so
     * repeated calls from handleMessage neither re-register listeners nor replace the adapter.
     */
    private void initTopicView() {
        if (topicListView == null) {
            this.topicListView = (ListView) this.findViewById(R.id.topic_list);
        }

        if (topicIsEmptyToastView == null) {
            topicIsEmptyToastView = findViewById(R.id.no_topic);
            // The empty view is attached only once, together with its lookup, and the list shows
            // it whenever the adapter has no rows.
            topicListView.setEmptyView(topicIsEmptyToastView);
        }

        if (topicAdapter == null) {
            topicAdapter = new TopicListAdapter2(this);
            topicListView.setAdapter(topicAdapter);
            // While the user drags or flings, image loading is paused and the adapter is told it
            // is busy; both are undone on SCROLL_STATE_IDLE.
            topicListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            ImageLoader2.getInstance().resume();
                            // The adapter is assigned before this listener is registered; the null
                            // check only guards the callback.
                            if (topicAdapter != null) {
                                topicAdapter.setBusy(false);
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            ImageLoader2.getInstance().pause();
                            if (topicAdapter != null) {
                                topicAdapter.setBusy(true);
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            ImageLoader2.getInstance().pause();
                            if (topicAdapter != null) {
                                topicAdapter.setBusy(true);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int
                        visibleItemCount, int
                        totalItemCount) {
                }
            });

            topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The topic id comes from the row view's tag, not from position or id; rows
                    // whose tag holds 0 or less are ignored.
                    long topicId = (long) view.getTag(R.id.tag_imageview_id);
                    if (topicId > 0) {
                        ActivityNavigator.startActivityWithLongAndIntExtras(TopicActivity.this,
                                Chat.class,
                                "chatUserImid", topicId, "chat_intent_type", 6);
                    }
                }
            });

            topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Final so the dialog's click listener can still use it after this method
                    // returns.
                    final long topicId = (long) view.getTag(R.id.tag_imageview_id);
                    // The scheme is read from the database, not the row, so it reflects the stored
                    // state at the moment of the press.
                    Topic topic = TopicLogic.getInstance().getTopicFromDb(topicId);
                    int scheme = topic == null ? 0 : topic.scheme;
                    // Returning false leaves the long press unconsumed, so a topic missing from
                    // the database or with scheme 0 shows no dialog.
                    if (scheme == 0) {
                        return false;
                    }
                    String[] schemeStrs;
                    // Picks the option labels for the current scheme; any scheme other than 1, 3
                    // or 4 gets the full list.
                    switch (scheme) {
                        case 1:
                            schemeStrs = getResources().getStringArray(R.array.topic_scheme_notify_strs);
                            break;
                        case 3:
                            schemeStrs = getResources().getStringArray(R.array.topic_scheme_block_strs);
                            break;
                        case 4:
                            schemeStrs = getResources().getStringArray(R.array.topic_scheme_shownum_strs);
                            break;
                        default:
                            schemeStrs = getResources().getStringArray(R.array.topic_scheme_strs);
                            break;
                    }
                    final int finalScheme = scheme;
                    // scheme 1: notify, 3: block, 4: show number; the list offers the schemes other than the current one
                    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Maps the tapped position back to a scheme using the same current
                            // scheme that chose the labels. Example: with current scheme 3, two
                            // rows are handled, and position 1 calls changeTopicScheme(topicId,
                            // 4). Any other position does nothing.
                            switch (finalScheme) {
                                case 1:
                                {
                                    switch (position) {
                                        case 0:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 4);
                                            break;
                                        case 1:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                                case 3:
                                {
                                    switch (position) {
                                        case 0:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 1);
                                            break;
                                        case 1:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                                case 4:
                                {
                                    switch (position) {
                                        case 0:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 1);
                                            break;
                                        case 1:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                                // For any other current scheme, three rows are handled: position 0
                                // sets scheme 1, position 1 sets 4, and position 2 sets 3.
                                default:
                                {
                                    switch (position) {
                                        case 0:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 1);
                                            break;
                                        case 1:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 4);
                                            break;
                                        case 2:
                                            TopicLogic.getInstance().changeTopicScheme(topicId, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                        }
                    };
                    // Returning true after showing the dialog consumes the long press, so no item
                    // click follows it.
                    DialogLogic.getInstance().showListDialog(TopicActivity.this, getString(R.string
                            .topic_scheme_setting_title), schemeStrs, itemClickListener);
                    return true;
                }
            });
            LogUtil.I(TAG, "[Topic List Init]");
        } else {
            // The adapter already exists, so only its data is updated; the listeners registered
            // earlier stay in place.
            topicAdapter.updateTaskData();
        }
    }

    @Override
    protected void checkFling(int xFling) {
        // Only the fling value 4 closes the screen; any other value is ignored.
        if (xFling == 4) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is routed to the base class's dispatchTouchProcess, and its result becomes
        // the dispatch result.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's task before the base teardown; the adapter is still null if
        // initTopicView never ran.
        if (topicAdapter != null) {
            topicAdapter.stopTask();
        }
        super.onDestroy();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the weak reference lets a
     * finished activity be collected while messages are still queued.
     */
    private static class TopicActivityHandler extends Handler {

        private final WeakReference<TopicActivity> topicActivityRef;

        TopicActivityHandler(TopicActivity topicActivity) {
            topicActivityRef = new WeakReference<>(topicActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TopicActivity topicActivity = topicActivityRef.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (topicActivity != null) {
                topicActivity.handleMessage(msg);
            }
        }
    }
}
