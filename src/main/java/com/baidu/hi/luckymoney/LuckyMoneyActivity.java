/*
 * Hosts the lucky money screens as fragments stacked in one container. changeFragment adds a
 * fragment of the given type with a back stack entry, and uses the type number as both the
 * fragment tag and the entry name. That lets onBackStackChanged, onBackPressed and getTopFragment
 * map entries back to types. The fragment on top, tracked in mBaseFragment, receives every touch
 * and can veto finish. current_fragment holds the type last shown, so asking for the same type
 * again does nothing.
 */
package com.baidu.hi.luckymoney;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

/**
 * @brief: Luckmoney activity to sending, receiving,
 *          difference fragment will be replaced dynamically when activity is running.
 *          红包主页面，支持红包的发放、抢、领取任务，不同的Fragment会动态的替换。
 */
public class LuckyMoneyActivity extends BaseBridgeActivity
    implements FragmentManager.OnBackStackChangedListener, FragmentHost {

    /**
     * Extras read by onCreate: the fragment type to open first, and a Parcelable handed to it as
     * an argument.
     */
    public static final String FRAGMENT_KEY = "fragment_key";
    public static final String PARCELABLE_KEY = "parcelable_key";

    /**
     * 0 means no fragment. The positive values below pick the fragment classes in changeFragment.
     */
    private static final int UNKNOWN_FRAGMENT = 0;

    public static final int  ENVELOPE_FRAGMENT = 1;
    public static final int  OPEN_ENVELOPE_FRAGMENT = 2;
    public static final int  ENVELOPE_DETAIL_LINKED_FRAGMENT = 3;
    public static final int  ENVELOPE_DETAIL_FRAGMENT = 4;
    public static final int  ALL_LUCKY_MONEY_FRAGMENT = 5;

    public static final int ENVELOPE_LIKE_FRAGMENT = 6;

    public static final int OPEN_ENVELOPE_LIKE_FRAGMENT = 7;
    public static final int ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT = 8;
    private static final int ENVELOPE_LIKE_DETAIL_FRAGMENT = 9;

    private int current_fragment;
    private BaseDetailFragment mBaseFragment;
    private FrameLayout container_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lucky_money_open);
        // Translucent black window background behind the fragments.
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#66000000"));
        setSwipeBackEnable(false);
        container_loading = (FrameLayout)findViewById(R.id.container_loading);
        Bundle bundle = getIntent().getExtras();
        // A missing or non-positive type opens no fragment and leaves the back stack empty.
        if(bundle != null && bundle.getInt(FRAGMENT_KEY,UNKNOWN_FRAGMENT) > UNKNOWN_FRAGMENT){
            changeFragment(bundle.getInt(FRAGMENT_KEY),bundle.getParcelable(PARCELABLE_KEY));
        }
        // The commit in changeFragment only schedules the transaction, so this listener still sees
        // the first entry.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != mBaseFragment) {
            // Runs on both gaining and losing focus.
            mBaseFragment.onPrepare();
        }
    }

    @Override
    public void setFragment(BaseDetailFragment baseFragment) {
        // Ignores its argument; mBaseFragment is set from the back stack in onBackStackChanged
        // instead.
        return;
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager manager = getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            String tag = manager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment fragment = manager.findFragmentByTag(tag);
            // The fragment is found by the entry name, which changeFragment makes equal to its
            // tag, and every one is cast to BaseDetailFragment. When the stack empties, the
            // previous value stays.
            mBaseFragment = (BaseDetailFragment)fragment;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        // Empty stack: finish with the slide-out transition.
        if(backStackEntryCount < 1){//no fragments
            finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            return ;
        }
        // With one entry every type finishes. The envelope and open-envelope types skip the slide
        // transition here and keep only the one set in finish.
        if(backStackEntryCount == 1){//only one fragment
            String tagTop = manager.getBackStackEntryAt(0).getName();
            int topFragment = CommonUtils.isDigits(tagTop) ? Integer.valueOf(tagTop) : UNKNOWN_FRAGMENT;
            if((topFragment == ENVELOPE_FRAGMENT) || (topFragment == ENVELOPE_LIKE_FRAGMENT)){
                finish();
            }else if((topFragment == OPEN_ENVELOPE_FRAGMENT) || (topFragment == OPEN_ENVELOPE_LIKE_FRAGMENT)){
                finish();
            }else{
                finish();
                overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
            return ;
        }
        //more num fragments
        int topFragment;
        // Reads the entry below the top, which is the screen that popping would reveal. Its type
        // decides between closing and going back.
        String tagTop = manager.getBackStackEntryAt(backStackEntryCount-2).getName();
        topFragment = CommonUtils.isDigits(tagTop) ? Integer.valueOf(tagTop) : UNKNOWN_FRAGMENT;
        if((topFragment == ENVELOPE_FRAGMENT) || (topFragment == ENVELOPE_LIKE_FRAGMENT)){
            finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            return ;
        }else if(topFragment == OPEN_ENVELOPE_FRAGMENT) {
            finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            return ;
        }else if(topFragment == OPEN_ENVELOPE_LIKE_FRAGMENT){
            // Going back to an opened like-envelope switches it to relay mode and then reveals it.
            // An unopened one, or one not found, closes the activity.
            Fragment oldFragment = manager.findFragmentByTag(String.valueOf(OPEN_ENVELOPE_LIKE_FRAGMENT));
            if(oldFragment != null){
                LuckyMoneyLikeOpenFragment likeFragment = ((LuckyMoneyLikeOpenFragment)oldFragment);
                if(likeFragment.isEnvelopeOpened()){
                    likeFragment.setRelayMode(true);
                    manager.popBackStack();
                    current_fragment = topFragment;
                    return ;
                }
            }
            finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            return ;
        }else if(topFragment == ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT){
            Fragment oldFragment = manager.findFragmentByTag(String.valueOf(ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT));
            if(oldFragment != null){
                LuckyMoneyLikeDetailLinkedFragment likeDetailFragment = (LuckyMoneyLikeDetailLinkedFragment)oldFragment;
                // Calls hideLoading2 on the fragment about to be revealed, then pops the top
                // entry.
                likeDetailFragment.hideLoading2();
                manager.popBackStack();
                current_fragment = topFragment;
            }else{
                finish();
                overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
            return ;
        }
        //default
        manager.popBackStack();
        // Records the revealed type, so a changeFragment call for it is ignored while any other
        // type is accepted.
        current_fragment = topFragment;
    }

    /**
     * @brief: Finish activity, only when there is no current fragment or the current fragment allows it.
     */
    @Override
    public void finish() {
        // Closes only if no fragment is tracked or the top fragment's onBackPressed returns true;
        // otherwise the activity stays open. Every finish call in onBackPressed passes through
        // this check.
        if ((null == mBaseFragment) || mBaseFragment.onBackPressed()) {
            super.finish();
            overridePendingTransition(0, R.anim.lucky_money_open_exit);
        }

    }

    /**
     * @brief: Return the type of top Fragment of activity stack.
     * 返回当前Activity栈中最上层的Fragment的类型。
     */
    public int getTopFragment(){
        FragmentManager manager = getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        if(backStackEntryCount > 0){
            String tag = manager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            // Parses the entry name without the digit check that onBackPressed makes. Names added
            // by changeFragment are always the type number.
            return Integer.valueOf(tag);
        }
        return UNKNOWN_FRAGMENT;
    }

    public void changeFragment(int index) {
        changeFragment(index, null);
    }

    /**
     * @pram: index type of want to change fragment
     * @pram: obj parcelable to the fragment
     * @brief: changeFragment
     * changeFragment operation can run in Activity.
     */
    public void changeFragment(int index, Parcelable obj) {
        // Skips the request while finishing, or when the type equals current_fragment, so the same
        // screen is not stacked twice in a row.
        if(isFinishing() || current_fragment == index){
            return ;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        if (obj!=null) {
            bundle.putParcelable(PARCELABLE_KEY, obj);
        }
        // Envelope and open-envelope types appear without animation. The others slide in from the
        // right and slide back out to the right when popped.
        switch (index) {
            case ENVELOPE_FRAGMENT:
            case OPEN_ENVELOPE_FRAGMENT:
            case ENVELOPE_LIKE_FRAGMENT:
            case OPEN_ENVELOPE_LIKE_FRAGMENT:
                //do not set animation
                transaction.setCustomAnimations(0, 0);
                break;
            default:
                transaction.setCustomAnimations(R.anim.lucky_money_enter_from_right,
                        R.anim.lucky_money_exit_to_left, R.anim.lucky_money_enter_from_left,
                        R.anim.lucky_money_exit_to_right);
                break;
        }

        // Fragments are added, not replaced, so earlier screens stay in the container beneath. An
        // index matching no branch adds no fragment but still gets a back stack entry and becomes
        // current_fragment.
        if (index == ENVELOPE_FRAGMENT) {
            Fragment rightFragment = new LuckyMoneyEnvelopeFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_FRAGMENT));
        } else if (index == OPEN_ENVELOPE_FRAGMENT) {
            Fragment rightFragment = new OpenEnvelopeFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(OPEN_ENVELOPE_FRAGMENT));
        } else if (index == ENVELOPE_DETAIL_LINKED_FRAGMENT) {
            Fragment rightFragment = new EnvelopeDetailLinkedFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_DETAIL_LINKED_FRAGMENT));
        } else if (index == ENVELOPE_DETAIL_FRAGMENT) {
            Fragment rightFragment = new LuckyMoneyDetailFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_DETAIL_FRAGMENT));
        } else if (index == ALL_LUCKY_MONEY_FRAGMENT) {
            Fragment rightFragment = new LuckyMoneyRecordFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ALL_LUCKY_MONEY_FRAGMENT));
        } else if (index == ENVELOPE_LIKE_FRAGMENT) {
            Fragment rightFragment = new LuckyMoneyLikeEnvelopeFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_LIKE_FRAGMENT));
        } else if (index == OPEN_ENVELOPE_LIKE_FRAGMENT) {
            Fragment rightFragment = new LuckyMoneyLikeOpenFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(OPEN_ENVELOPE_LIKE_FRAGMENT));
        } else if(index == ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT){
            Fragment rightFragment = new LuckyMoneyLikeDetailLinkedFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT));
        } else if(index == ENVELOPE_LIKE_DETAIL_FRAGMENT){
            Fragment rightFragment = new LuckyMoneyLikeDetailFragment();
            rightFragment.setArguments(bundle);
            transaction.add(R.id.container, rightFragment, String.valueOf(ENVELOPE_LIKE_DETAIL_FRAGMENT));
        }
        transaction.addToBackStack("" + index);
        // Commits even after state has been saved, at the cost that this transaction may be lost
        // if the activity is restored.
        transaction.commitAllowingStateLoss();
        current_fragment = index;
    }

    public void showLoading(boolean show){
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        if(show){
            container_loading.setVisibility(View.VISIBLE);
        }else{
            container_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no fragment tracked, every touch is consumed here and reaches no view.
        if (null == mBaseFragment) {
            return true;
        }

        return mBaseFragment.dispatchTouchProcess(event);
    }

    @Override
    public boolean dispatchFragmentTouchEvent(MotionEvent event) {
        // Gives the fragment access to the normal activity dispatch, which dispatchTouchEvent
        // above bypasses.
        return super.dispatchTouchEvent(event);
    }
}
