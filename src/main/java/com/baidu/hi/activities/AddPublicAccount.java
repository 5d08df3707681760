/*
 * Searches public accounts by a typed query and lists the results page by page. The text watcher
 * stores the query in strSearch. The search button or one of two keys calls searchPublicAccount,
 * which resets paging and has startSearch send a page-1 request through the loader. The loader
 * calls back onSuccess or onFailure. onSuccess parses the "contacts" array into lstDataTemp and
 * posts codes to SearchHandler, and handleMessage then copies lstDataTemp into lstData, the list
 * the adapter shows. Load-more asks for page pageCnt, and a bus event fills the list with
 * suggestions while the search box is empty.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PublicAccountSearchAdapter;
import com.baidu.hi.appcenter.SearchPublicAccountLoader;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.event.GetPublicAccountSuggestEvent;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加公共平台
 *
 */
public class AddPublicAccount extends BaseActivity implements ResultListener {
    EditText edtSearchContent;
    private LoadMoreListView listview;
    Button btnCancel;
    ImageView ivDelete;
    TextView tvNoUser;
    LinearLayout layHint;
    TextView tvSearchHint;
    ImageView ivSearch;
    ProgressBar progressbar;
    private static final String TAG = "AddPublicAccount";
    SearchPublicAccountLoader loader;
    PublicAccountSearchAdapter adapter;
    /**
     * Backing list of the adapter, which receives it in initParam, so it is cleared and refilled
     * in place rather than replaced.
     */
    List<PublicAccount> lstData = new ArrayList<>();
    /**
     * Staging list built by onSuccess inside a synchronized block; handleMessage copies it into
     * lstData on UPDATE_UI. It is cleared only for page 1, so later pages accumulate in it.
     */
    private final List<PublicAccount> lstDataTemp = new ArrayList<>();
    String strSearch;
    /**
     * Last "code" from a response: 200 ends paging and 210 advances pageCnt. onLoadMore sends
     * nothing while this is 200, including before any response has arrived.
     */
    int searchResult = 200;
    /**
     * Page number for the next load-more request. searchPublicAccount and a 200 response reset it
     * to 1, and a 210 response increments it.
     */
    int pageCnt = 1;
    private final boolean isNeedHideSearchStyle = true;
    /**
     * Messages sent here are handled on the looper that created the activity, so onSuccess can
     * post UI changes from whatever thread the loader calls back on.
     */
    private final Handler handler = new SearchHandler(this);

    /**
     * Codes for handleMessage: refresh the list, show no result, end a load-more, show failure.
     */
    private static final int UPDATE_UI = 1;
    private static final int SEARCH_NO_RESULT = 2;
    private static final int LOAD_MORE_COMPLETE = 3;
    private static final int LOAD_FAIL = 4;

    /**
     * Applies one posted code to the views; every branch except UPDATE_UI's re-enables the search
     * button, and UPDATE_UI re-enables it too, undoing the disable in searchPublicAccount.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case UPDATE_UI:
                if (lstData != null) {
                    lstData.clear();
                } else {
                    lstData = new ArrayList<PublicAccount>();
                }
                // lstData becomes a copy of the full staged list, so after a second page it holds
                // pages one and two together.
                lstData.addAll(lstDataTemp);
                btnCancel.setEnabled(true);
                adapter.notifyDataSetChanged();
                layHint.setVisibility(View.GONE);
                break;
            case SEARCH_NO_RESULT:
                tvNoUser.setVisibility(View.VISIBLE);
                layHint.setVisibility(View.GONE);
                btnCancel.setEnabled(true);
                break;
            case LOAD_MORE_COMPLETE:
                listview.finishLoading();
                btnCancel.setEnabled(true);
                break;
            case LOAD_FAIL:
                ivSearch.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
                btnCancel.setEnabled(true);
                Toast.makeText(AddPublicAccount.this, getText(R.string.fail_hint), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_public;
    }

    @Override
    protected void initView(Context self) {
        edtSearchContent = (EditText) findViewById(R.id.search_edit);
        listview = (LoadMoreListView) findViewById(R.id.result_list);
        btnCancel = (Button) findViewById(R.id.search_bt);
        // Stays disabled until the watcher sees non-empty text.
        btnCancel.setEnabled(false);
        ivDelete = (ImageView) findViewById(R.id.search_delete);
        tvNoUser = (TextView) findViewById(R.id.no_user);
        initHintView();
    }

    private void initHintView() {
        layHint = (LinearLayout) findViewById(R.id.lay_hint);
        // Hint row is hidden at start and again whenever the text is emptied; a click on it runs
        // startSearch.
        layHint.setVisibility(View.GONE);
        tvSearchHint = (TextView) findViewById(R.id.tv_hint);
        ivSearch = (ImageView) findViewById(R.id.iv_enter);
        progressbar = (ProgressBar) findViewById(R.id.processBar);
        layHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    void startSearch() {
        // Re-enables load-more, which a previous search may have turned off through a 200
        // response.
        listview.setContinueStatus(true);
        if (lstData != null) {
            lstData.clear();
            adapter.notifyDataSetChanged();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uid", AccountUtil.getInstance().getNowUser().imid);
            // The first request always asks for page 1 with 10 items per page.
            json.put("current_page", 1);
            json.put("page_size", 10);
            // An empty or null strSearch is sent as an empty query; the text is encoded with the
            // platform default charset and decoded as UTF-8.
            json.put("query", new String((TextUtils.isEmpty(strSearch) ? "" : strSearch).getBytes(), Charset.forName("utf-8")));
            json.put("client_type", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loader keeps these params, and load triggers the request whose answer comes back
        // through onSuccess or onFailure.
        loader.setParams(json);
        loader.load(this);
        // Swaps the search icon for the progress bar; the LOAD_FAIL message swaps them back.
        ivSearch.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context self) {
        // The loader is created once, with this activity as its listener so onSuccess and
        // onFailure receive its results.
        if (loader == null) {
            loader = new SearchPublicAccountLoader();
            loader.addListener(this);
        }
        adapter = new PublicAccountSearchAdapter(this, lstData);
        listview.setAdapter(adapter);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed activity
     * alive; once the activity is collected, its messages are dropped.
     */
    private static class SearchHandler extends Handler {
        private final WeakReference<AddPublicAccount> activityRef;

        SearchHandler(AddPublicAccount activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddPublicAccount activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        // Returns no handler to the base class; this screen posts only to its own SearchHandler
        // field.
        return null;
    }

    @Override
    protected void initListener(Context self) {
        TextWatcher watcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit empties the shown results before the new query is searched.
                if (lstData != null) {
                    lstData.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            @SuppressLint("SetTextI18n")
            public void afterTextChanged(Editable s) {
                LogUtil.d(TAG, "=============>" + s.toString());
                // Non-empty text enables the search button and the delete icon; empty text hides
                // the hint and both controls.
                if (s.toString().length() > 0) {
                    btnCancel.setEnabled(true);
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    layHint.setVisibility(View.GONE);
                    btnCancel.setEnabled(false);
                    ivDelete.setVisibility(View.GONE);
                }
                // Cached for startSearch and onLoadMore, which read strSearch instead of the
                // field.
                strSearch = s.toString();
                tvNoUser.setVisibility(View.GONE);
            }
        };
        edtSearchContent.addTextChangedListener(watcher);
        edtSearchContent.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Acts only while the input method is active for the field; it returns false so
                // the key still gets its normal handling.
                if (imm != null && imm.isActive(v)) {
                    switch (keyCode) {
                        // Only these two key codes start a search; all other keys are ignored
                        // here.
                        case 84:
                        case 66:
                            searchPublicAccount();
                            break;
                    }
                }
                return false;
            }
        });
        AdapterView.OnItemClickListener lsnItemClick = new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView, final View view,
                                    final int userId, final long arg3) {
                // The position is checked against lstData before the account is sent, serialized
                // under "account", to PublicAccountDetail.
                if (userId < lstData.size()) {
                    PublicAccount publicAccount = lstData.get(userId);
                    if (publicAccount != null) {
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("account", publicAccount);
                        Intent intent = new Intent();
                        intent.putExtras(mBundle);
                        intent.setClass(AddPublicAccount.this, PublicAccountDetail.class);
                        startActivity(intent);
                    }
                }
            }
        };
        listview.setOnItemClickListener(lsnItemClick);
        listview.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                LogUtil.d(TAG, "=============>load more");
                // Asks for page pageCnt with the stored query; a 210 response has already advanced
                // pageCnt to the next page.
                if (searchResult != 200) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("uid", AccountUtil.getInstance().getNowUser().imid);
                        json.put("current_page", pageCnt);
                        json.put("page_size", 10);
                        json.put("query", strSearch);
                        json.put("client_type", "android");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loader.setParams(json);
                    loader.load(AddPublicAccount.this);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPublicAccount();
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the watcher, which hides the controls and clears
                // the list.
                edtSearchContent.setText("");
                if (lstData != null) {
                    lstData.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    void searchPublicAccount() {
        // The button stays disabled until handleMessage re-enables it after the response.
        btnCancel.setEnabled(false);
        if (lstData != null) {
            lstData.clear();
            adapter.notifyDataSetChanged();
        }
        // Clearing the staged list and resetting pageCnt makes onSuccess treat the next response
        // as page 1.
        lstDataTemp.clear();
        pageCnt = 1;
        startSearch();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            // Only direction value 4 closes the screen; other directions are ignored.
            case 4:
                finish();
                break;
        }
    }

    @Override
    public synchronized void onSuccess(Token token, String result) {
        // Ignores results for tokens of any other class.
        if (token.getClass() == SearchPublicAccountLoader.class) {
            try {
                JSONObject json = new JSONObject(result);

                // A missing "contacts" yields an empty string, which the JSONArray parse below
                // rejects, so it ends in LOAD_FAIL; a missing "code" makes getInt throw with the
                // same result.
                String strAry = json.optString("contacts");
                searchResult = json.getInt("code");
                if (strAry != null) {
                    JSONArray jsonArray = new JSONArray(strAry);
                    // An empty first page shows the no-result text, and an empty later page ends
                    // loading; both return. pageCnt and lstDataTemp are left untouched.
                    if (jsonArray.length() == 0) {
                        Message newMsg = new Message();
                        newMsg.what = pageCnt == 1 ? SEARCH_NO_RESULT : LOAD_MORE_COMPLETE;
                        handler.sendMessage(newMsg);
                        return;
                    }
                    synchronized (lstDataTemp) {
                        if (pageCnt == 1) {
                            lstDataTemp.clear();
                        }
                        // For example, page 1 with 10 items and code 210 leaves 10 staged and
                        // pageCnt 2. Page 2 with 4 items and code 200 then leaves 14 staged,
                        // resets pageCnt to 1 and stops load-more. Any other code sends LOAD_FAIL
                        // and discards this page's items.
                        if (searchResult == 200) {
                            pageCnt = 1;
                            listview.setContinueStatus(false);
                            Message newMsg = new Message();
                            newMsg.what = LOAD_MORE_COMPLETE;
                            handler.sendMessage(newMsg);
                        } else if (searchResult == 210) {
                            Message newMsg = new Message();
                            newMsg.what = LOAD_MORE_COMPLETE;
                            handler.sendMessage(newMsg);
                            pageCnt++;
                        } else {
                            pageCnt = 1;
                            handler.sendEmptyMessage(LOAD_FAIL);
                            return;
                        }
                        // Each contact becomes a PublicAccount; missing strings default to "" and
                        // a missing ability to 1.
                        for (int iCnt = 0; iCnt < jsonArray.length(); iCnt++) {
                            JSONObject object = jsonArray.getJSONObject(iCnt);
                            PublicAccount model = new PublicAccount();
                            model.setId(object.optLong("puid"));
                            model.setCorpId(object.optLong("corp_id"));
                            model.setAgentId(object.optLong("agent_id"));
                            model.setName(object.optString("name", ""));
                            model.setCorpId(object.optLong("corp_id"));
                            model.setStatusText(object.optString("pic_url", ""));
                            model.setDescription(object.optString("description", ""));
                            model.setVerifyInfo(object.optString("verify_info", ""));
                            model.setUpdateTime(object.optLong("last_update_time"));
                            model.setAbility(object.optInt("ability", 1));
                            model.setLm(object.optLong("lm"));
                            // Menu and profile are kept as JSON text, and only when they are
                            // objects.
                            if (object.has("menu")) {
                                JSONObject menuString = object.optJSONObject("menu");
                                if (menuString != null) {
                                    model.setMenuJson(menuString.toString());
                                }
                            }
                            if (object.has("profile")) {
                                JSONObject profileString = object.optJSONObject("profile");
                                if (profileString != null) {
                                    model.setActionsJson(profileString.toString());
                                }
                            }
                            lstDataTemp.add(model);
                        }
                    }
                }
                // Queued after the LOAD_MORE_COMPLETE sent above, so the loading footer finishes
                // before the list refreshes.
                Message newMsg = new Message();
                newMsg.what = UPDATE_UI;
                handler.sendMessage(newMsg);
            } catch (JSONException e) {
                LogUtil.e(TAG, "", e);
                handler.sendEmptyMessage(LOAD_FAIL);
            }
        }
    }

    @Override
    public void onFailure(Token token, String msg) {
        // Every failure is reported the same way, with a toast and the search icon restored,
        // whatever the token.
        Message newMsg = new Message();
        newMsg.what = LOAD_FAIL;
        handler.sendMessage(newMsg);
    }

    @Subscribe
    public void onGetPublicAccountSuggestEvent(final GetPublicAccountSuggestEvent event) {
        if (event == null || event.getPublicAccounts() == null || event.getPublicAccounts().size() <= 0 ||
                edtSearchContent == null || lstData == null || adapter == null ||
                edtSearchContent.getText() != null && !TextUtils.isEmpty(edtSearchContent.getText().toString())) {
            return;
        }
        lstData.clear();
        lstData.addAll(event.getPublicAccounts());
        adapter.notifyDataSetChanged();
    }
}
