/*
 * Base screen for a search-results page. It wires up a search box, a result list, a no-result
 * text, a no-network GIF and a loading overlay that is inflated on first use. The searching itself
 * is left to subclasses through startSearch, cancelSearch and adapterClearAll. initParam fills the
 * box from the "query" extra and starts a search if that text is not empty. From then on, every
 * text change hides the views and resets state, then either starts a new search or, on empty text,
 * cancels and re-enables pull-down refresh. resetState, showRecordTitle, pullDownRefreshEnable and
 * onItemClick are default hooks that subclasses can override.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.widget.GifView;
import com.baidu.hi.widget.RoamMsgRearchListView;

/**
 * 漫游消息，更多页
 *
 */
public abstract class GlobalSearchMoreResultActivity extends BaseActivity implements View.OnClickListener {
    //头部
    TextView msgRecord;
    //搜索
    private Button backBt;
    private Button searchCancelBt;
    private ImageView searchDeleteBt;

    /**
     * search holds the typed keyword. queryKeyWord copies it after each edit and is what the first
     * search and the GIF retry use.
     */
    EditText search;
    String queryKeyWord;

    private View divider;
    TextView noMsgRecord;
    RoamMsgRearchListView listView;
    GifView gifview;

    //漫游搜索时，弹出的loadingview
    private ViewStub mCloudMsgSearchStub;
    /**
     * Loading overlay, inflated from mCloudMsgSearchStub on first use and set to null each time it
     * is dismissed.
     */
    private View mCloudMsgSearchLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.more_roam_msg_search_result;
    }

    @Override
    protected void initView(Context context) {
        backBt = (Button) findViewById(R.id.back_btn);
        ImageView searchHover = (ImageView) findViewById(R.id.search_hover2);

        searchHover.setVisibility(View.GONE);

        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        searchCancelBt = (Button) findViewById(R.id.cancel_bt);
        searchCancelBt.setVisibility(View.VISIBLE);
        search = (EditText) findViewById(R.id.search_edit);
        //视图的可见性
        msgRecord = (TextView) findViewById(R.id.msg_record);
        View msgRecordTitleLayout = (View) msgRecord.getParent();
        // The title's whole parent layout stays hidden unless a subclass makes showRecordTitle
        // return true.
        msgRecordTitleLayout.setVisibility(showRecordTitle() ? View.VISIBLE : View.GONE);
        noMsgRecord = (TextView) findViewById(R.id.no_msg_record);
        listView = (RoamMsgRearchListView) findViewById(R.id.roam_msg_search_listview);
        divider = findViewById(R.id.divider);
        gifview = (GifView) findViewById(R.id.gif_view_no_network);
        gifview.setType(1);
        // Pull-down refresh starts off, and only for subclasses that turn it on through
        // pullDownRefreshEnable.
        if (null != listView && pullDownRefreshEnable()) {
            listView.setPullDownRefreshEnableImmediate(false);
        }
    }

    @Override
    protected void initParam(Context context) {
        // State is reset before the intent's keyword is read, so the first search starts from
        // defaults.
        resetState();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // An absent "query" extra leaves queryKeyWord null, and then no search starts.
                queryKeyWord = (String) bundle.get("query");
                search.setText(queryKeyWord);
                if (!TextUtils.isEmpty(queryKeyWord)) {
                    // Puts the cursor at the end of the restored keyword.
                    search.setSelection(queryKeyWord.length());
                }
            }
        }
        setDeleteBtn();
        if (null != queryKeyWord && queryKeyWord.length() > 0) {
            // The loading overlay goes up before the first search and covers the page until it is
            // dismissed.
            showMsgSearchLoading();
            startSearch(queryKeyWord, true);
        }
    }

    /**
     * 设置删除按钮
     */
    void setDeleteBtn() {
        // length() here is the current text length; the delete icon shows only while there is
        // text.
        if (search.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initListener(Context context) {
        backBt.setOnClickListener(this);
        searchDeleteBt.setOnClickListener(this);
        searchCancelBt.setOnClickListener(this);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit hides the results, the no-result text and the GIF, and resets state,
                // before afterTextChanged decides whether to search again.
                hideAllView();
                resetState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                //设置删除按钮
                setDeleteBtn();
                //清空后台请求队列，重置所有参数(除关键词)
                adapterClearAll();
                queryKeyWord = s.toString();
                // Any non-empty keyword starts a fresh search on every edit, with fromTextChange
                // true. Emptied text cancels instead and turns pull-down refresh back on.
                if (queryKeyWord.length() > 0) {
                    startSearch(queryKeyWord, true);
                }
                if (null == queryKeyWord || queryKeyWord.length() == 0) {
                    cancelSearch();
                    //重置下拉刷新
                    listViewRefreshAble(true);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks go to the overridable onItemClick hook, which does nothing in this
                // class.
                GlobalSearchMoreResultActivity.this.onItemClick(parent, view, position, id);
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    //手指移动，如果输入法打开则关闭
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        hideInput();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        gifview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the no-network GIF retries the search. On release or cancel it shows
                // the loader, hides the keyboard and searches queryKeyWord again. Returning true
                // for every event, including the down event, keeps the later up event coming to
                // this listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        showMsgSearchLoading();
                        hideInput();
                        startSearch(queryKeyWord, true);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.back_btn:
                finish();
                break;
            //取消搜索
            case R.id.cancel_bt:
                //关闭上一页
                Activity secondLevelActivity = getSecondActivity();
                // When getSecondActivity returns null, only this page closes.
                if (null != secondLevelActivity) {
                    secondLevelActivity.finish();
                }
                finish();
                break;
            //删除搜索关键字
            case R.id.search_delete:
                //清空后台请求队列，重置所有参数
                adapterClearAll();
                if (search != null) {
                    // Setting empty text also fires the text watcher, which repeats the clearing
                    // and, because the text is now empty, cancels the search.
                    search.setText("");
                }
                resetState();
                //清空列表视图
                hideAllView();
                //重置下拉刷新
                listViewRefreshAble(true);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭输入法
     */
    void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int state) {
        if (state == 4) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs after super.onDestroy: state is reset, the subclass search is cancelled,
        // the overlay is dropped, and all pending handler messages and callbacks are removed.
        super.onDestroy();
        resetState();
        cancelSearch();
        dismissMsgSearchLoading();
        if (null != initHandler()) {
            initHandler().removeCallbacksAndMessages(null);
        }
    }

    /**
     * 漫游消息搜索的loading页面展示
     */
    void showMsgSearchLoading() {
        // The stub is inflated only once. The stub field stays set, so after
        // dismissMsgSearchLoading nulls the view field, later calls find the already inflated view
        // by id.
        if (mCloudMsgSearchStub == null) {
            mCloudMsgSearchStub = (ViewStub) findViewById(R.id.roam_msg_search_stub);
            if (mCloudMsgSearchStub != null) {
                mCloudMsgSearchLoadingView = mCloudMsgSearchStub.inflate();
            }
        }
        if (mCloudMsgSearchLoadingView == null) {
            mCloudMsgSearchLoadingView = findViewById(R.id.common_chat_loading_layout);
        }
        if (mCloudMsgSearchLoadingView != null) {
            mCloudMsgSearchLoadingView.setVisibility(View.VISIBLE);
        }
        if (null != mCloudMsgSearchLoadingView) {
            // A new touch listener is set on each call. It consumes every touch, so nothing under
            // the overlay responds while it is showing.
            mCloudMsgSearchLoadingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    //拦截加载页面的触摸事件
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 漫游消息搜索的loading页面取消
     */
    void dismissMsgSearchLoading() {
        if (mCloudMsgSearchLoadingView != null) {
            mCloudMsgSearchLoadingView.setVisibility(View.GONE);
            // Nulling the field makes the next show look the view up again by id.
            mCloudMsgSearchLoadingView = null;
        }
    }

    //抽象接口：实现一系列搜索

    /**
     * 取消搜索
     */
    protected abstract void cancelSearch();

    /**
     * 清除列表适配器
     */
    protected abstract void adapterClearAll();

    /**
     * 重置各参数的默认状态
     */
    void resetState() {
    }

    /**
     * 是否显示“消息记录”标题
     *
     * @return 是否显示
     */
    boolean showRecordTitle() {
        return false;
    }

    /**
     * 重置列表视图的下拉刷新状态: 通过父类设置即可
     */
    void listViewRefreshAble(boolean isEnable) {
        // Does nothing unless the subclass enables pull-down refresh; both the normal setting and
        // its immediate form get the same value.
        if (pullDownRefreshEnable()) {
            listView.setPullDownRefreshEnable(isEnable);
            listView.setPullDownRefreshEnableImmediate(isEnable);
        }
    }

    /**
     * 是否需要设置可以下拉刷新属性
     */
    boolean pullDownRefreshEnable() {
        return false;
    }

    /**
     * 重置列表视图的List Footer: 通过父类设置即可
     */
    void resetListViewFooter() {
        //footer为”加载更多“
        listView.stopRefresh();
        // Ends both a pull-down refresh and a load-more that may be in progress on the list.
        listView.stopLoadMore();
    }

    /**
     * 列表视图项点击事件
     */
    void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * 开始搜索
     */
    protected abstract void startSearch(String k, boolean fromTextChange);

    /**
     * 隐藏所有视图
     */
    void hideAllView() {
        // Hides the result list, the no-result text and the GIF together; the loading overlay is
        // handled separately.
        hideResultView();
        noMsgRecord.setVisibility(View.GONE);
        gifview.setVisibility(View.GONE);
    }

    /**
     * 显示结果视图（隐藏无消息/网络视图）
     */
    void showResultView() {
        // The title is changed only when showRecordTitle is true, which matches initView hiding
        // its whole layout otherwise.
        if (showRecordTitle()) {
            msgRecord.setVisibility(View.VISIBLE);
        }
        divider.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏结果视图（显示无消息/网络视图）
     */
    void hideResultView() {
        if (showRecordTitle()) {
            msgRecord.setVisibility(View.GONE);
        }
        divider.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

    }

}
