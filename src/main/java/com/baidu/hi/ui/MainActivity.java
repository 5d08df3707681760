package com.baidu.hi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.ConversationMenuClickListener;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.common.chat.viewstub.NotificationListener;
import com.baidu.hi.logic.ConversationStatusUpdateLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.ui.main.DebugConfigAlarmPresenter;
import com.baidu.hi.ui.main.MainDialogPresenter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ConversationRecyclerView;
import com.baidu.hi.widget.ScreenMetrics;

import java.util.ArrayList;

/**
 * The main screen: four tabs in a pager (conversations, contacts, apps, me), a title bar whose
 * buttons follow the tab and which shows the connection state, a bar that shows while the network
 * is bad or gone, and the dialogs the main screen shows on start (privacy agreement, storage,
 * security, to-dos).
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ConversationStatusUpdateLogic.StatusView {
    private static final String TAG = "MainActivity";

    public static final int TAB_CONVERSATION = 0;
    public static final int TAB_CONTACT = 1;
    public static final int TAB_APP = 2;
    public static final int TAB_PERSON = 3;
    static final int TAB_COUNT = 4;

    /**
     * Extra of the tab to show first.
     */
    public static final String EXTRA_TAB = "main_tab";
    /**
     * Extra of the to-dos to remind of (ToDoDialogEntry list).
     */
    static final String EXTRA_TODO = "todo_alert_message";

    /**
     * What the conversation tab offers the main screen.
     */
    public interface ConversationCallback {
        ConversationRecyclerView getRecyclerView();

        /**
         * The conversation tab was tapped while shown.
         */
        void onCurrentTabTapped();

        /**
         * The conversation tab has come into view.
         */
        void onConversationShown();

        /**
         * The pager's scroll state (ViewPager.SCROLL_STATE_*).
         */
        void onTabScrollStateChanged(int state);
    }

    /**
     * What the contact tab offers the main screen.
     */
    public interface ContactCallback {
        ListView getListView();

        /**
         * The pager's scroll state (ViewPager.SCROLL_STATE_*).
         */
        void onTabScrollStateChanged(int state);
    }

    private MainActivityViewPager viewPager;
    private final Fragment[] fragments = new Fragment[TAB_COUNT];
    private final View[] tabViews = new View[TAB_COUNT];
    private View conversationAdd;
    private View contactSearch;
    private View appSearch;
    private View mineMore;
    private TextView titleText;
    private View titleProgress;
    private View networkExceptionBar;
    private TextView networkExceptionText;
    private View networkExceptionRight;
    private TextView unreadCount;
    private int currentTab = TAB_CONVERSATION;

    private MainDialogPresenter dialogPresenter;

    /**
     * Hears the app's UI events: the badge follows the conversation list's reloads (53), once the
     * list's own handler, registered after this one, has reloaded it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 53) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateUnreadCount();
                    }
                });
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initView(Context context) {
        viewPager = (MainActivityViewPager) findViewById(R.id.main_view_pager);
        conversationAdd = findViewById(R.id.main_title_add);
        contactSearch = findViewById(R.id.tips_main_contact_left);
        appSearch = findViewById(R.id.tips_main_apps_left);
        mineMore = findViewById(R.id.tips_main_mine);
        titleText = (TextView) findViewById(R.id.main_title);
        titleProgress = findViewById(R.id.main_title_progress);
        networkExceptionBar = findViewById(R.id.main_network_bar);
        networkExceptionText = (TextView) findViewById(R.id.main_network_text);
        networkExceptionRight = findViewById(R.id.main_network_right);
        unreadCount = (TextView) findViewById(R.id.main_unread_count);
        tabViews[TAB_CONVERSATION] = findViewById(R.id.fragment_conversation);
        tabViews[TAB_CONTACT] = findViewById(R.id.fragment_contact);
        tabViews[TAB_APP] = findViewById(R.id.fragment_app);
        tabViews[TAB_PERSON] = findViewById(R.id.fragment_person);
    }

    @Override
    protected void initParam(Context context) {
        fragments[TAB_CONVERSATION] = new ConversationFragment();
        fragments[TAB_CONTACT] = new ContactFragment();
        fragments[TAB_APP] = new EappFragment();
        fragments[TAB_PERSON] = new MeFragment();
        viewPager.setOffscreenPageLimit(TAB_COUNT - 1);
        viewPager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        int tab = getIntent() != null ? getIntent().getIntExtra(EXTRA_TAB, TAB_CONVERSATION) : TAB_CONVERSATION;
        selectTab(tab < 0 || tab >= TAB_COUNT ? TAB_CONVERSATION : tab);

        dialogPresenter = new MainDialogPresenter(this);
        SettingLogic.getInstance().fetchPrivacyStatus(dialogPresenter);
        showToDoDialog(getIntent());
        new DebugConfigAlarmPresenter(this).showDebugSetConfigAlarm();
    }

    @Override
    protected void initListener(Context context) {
        viewPager.addOnPageChangeListener(this);
        for (View tab : tabViews) {
            tab.setOnClickListener(this);
        }
        conversationAdd.setOnClickListener(this);
        contactSearch.setOnClickListener(this);
        appSearch.setOnClickListener(this);
        mineMore.setOnClickListener(this);
    }

    @Override
    protected void checkFling(int direction) {
        // The tabs take the horizontal flings; the main screen is never swiped away.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_TAB)) {
            int tab = intent.getIntExtra(EXTRA_TAB, currentTab);
            if (tab >= 0 && tab < TAB_COUNT) {
                selectTab(tab);
            }
        }
        showToDoDialog(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConversationStatusUpdateLogic statusLogic = ConversationStatusUpdateLogic.getInstance();
        statusLogic.setStatusView(this);
        statusLogic.refreshNowConversationProgressStatus();
        statusLogic.refreshNowConversationNetworkStatus();
        if (dialogPresenter != null) {
            dialogPresenter.showStorageDialog();
            dialogPresenter.showSecurityDialog();
        }
    }

    /**
     * The conversation list has reloaded its rows as its fragment resumed (what changed while the
     * screen was away, the 53 events it heard then included): the badge follows them.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        updateUnreadCount();
    }

    @Override
    protected void onDestroy() {
        ConversationStatusUpdateLogic.getInstance().setStatusView(null);
        if (dialogPresenter != null) {
            dialogPresenter.onDestroy();
            dialogPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The main screen goes to the background instead of closing, so the app stays signed in.
        moveTaskToBack(true);
    }

    private void showToDoDialog(Intent intent) {
        if (intent == null || dialogPresenter == null) {
            return;
        }
        ArrayList<ToDoDialogEntry> entries = intent.getParcelableArrayListExtra(EXTRA_TODO);
        if (entries != null && !entries.isEmpty()) {
            dialogPresenter.showToDoDialog(entries);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public Fragment getTabFragment(int tab) {
        return fragments[tab];
    }

    /**
     * Shows the tab, with its title bar buttons and its name in the title (the conversation tab's
     * title shows the connection state).
     */
    public void selectTab(int tab) {
        currentTab = tab;
        ScreenMetrics.displayFlag = tab;
        titleText.setText(((TextView) tabViews[tab]).getText());
        titleProgress.setVisibility(View.GONE);
        ConversationStatusUpdateLogic.getInstance().refreshNowConversationProgressStatus();
        ConversationStatusUpdateLogic.getInstance().refreshNowConversationNetworkStatus();
        if (viewPager.getCurrentItem() != tab) {
            viewPager.setCurrentItem(tab, false);
        }
        for (int i = 0; i < TAB_COUNT; i++) {
            tabViews[i].setSelected(i == tab);
        }
        conversationAdd.setVisibility(tab == TAB_CONVERSATION ? View.VISIBLE : View.GONE);
        contactSearch.setVisibility(tab == TAB_CONTACT ? View.VISIBLE : View.GONE);
        appSearch.setVisibility(tab == TAB_APP ? View.VISIBLE : View.GONE);
        mineMore.setVisibility(tab == TAB_PERSON ? View.VISIBLE : View.GONE);
        if (tab == TAB_CONVERSATION) {
            ((ConversationCallback) fragments[TAB_CONVERSATION]).onConversationShown();
        }
    }

    /**
     * Visibility of the bar that shows while the connection is not ready.
     */
    public int getNetworkExceptionBarStatus() {
        return networkExceptionBar == null ? View.GONE : networkExceptionBar.getVisibility();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getProgressBar() {
        return titleProgress;
    }

    @Override
    public TextView getTextView() {
        return titleText;
    }

    /**
     * Shows (or with hide, hides) the bar with the text; a tap on the bar or on its right button
     * goes to the listener.
     */
    @Override
    public void showNetworkExceptionBar(boolean hide, int textId, final NotificationListener listener) {
        if (hide) {
            networkExceptionBar.setVisibility(View.GONE);
            networkExceptionBar.setOnClickListener(null);
            networkExceptionRight.setOnClickListener(null);
            return;
        }
        if (textId != 0) {
            networkExceptionText.setText(textId);
        }
        networkExceptionBar.setVisibility(View.VISIBLE);
        networkExceptionBar.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTextClick();
            }
        });
        networkExceptionRight.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightClick();
            }
        });
    }

    void updateUnreadCount() {
        int count = ((ConversationFragment) fragments[TAB_CONVERSATION]).getTotalUnreadCount();
        if (count > 0) {
            unreadCount.setText(count > 99 ? "99+" : String.valueOf(count));
            unreadCount.setVisibility(View.VISIBLE);
        } else {
            unreadCount.setVisibility(View.GONE);
        }
    }

    /**
     * The add button of the conversation tab: the menu of new chats, contacts, scan and notes.
     */
    public void onForwardClick() {
        new ConversationMenuClickListener(this, R.id.main_frame, null, null).onClick(conversationAdd);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < TAB_COUNT; i++) {
            if (id == tabViews[i].getId()) {
                if (i == currentTab) {
                    if (i == TAB_CONVERSATION) {
                        ((ConversationCallback) fragments[TAB_CONVERSATION]).onCurrentTabTapped();
                    }
                } else {
                    selectTab(i);
                }
                return;
            }
        }
        if (id == R.id.main_title_add) {
            onForwardClick();
        } else if (id == R.id.tips_main_contact_left || id == R.id.tips_main_apps_left) {
            GlobalSearchActivity.launch(this, GlobalSearchActivity.CLICK_ENTRY);
        } else if (id == R.id.tips_main_mine) {
            startActivity(new Intent(this, SelfData.class));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.d(TAG, "onPageSelected: " + position);
        if (position != currentTab) {
            selectTab(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ((ConversationCallback) fragments[TAB_CONVERSATION]).onTabScrollStateChanged(state);
        ((ContactCallback) fragments[TAB_CONTACT]).onTabScrollStateChanged(state);
    }

    class TabAdapter extends FragmentPagerAdapter {
        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
