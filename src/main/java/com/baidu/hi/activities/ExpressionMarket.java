package com.baidu.hi.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ExpressionListAdapter;
import com.baidu.hi.download.DownloadHandler;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * The sticker market: the sticker packages of the configuration, each with its download state. The
 * configuration is loaded from the device when it can be, or fetched again when extra
 * "needUpdate" says the server has new stickers.
 */
public class ExpressionMarket extends BaseActivity {

    static final String EXTRA_NEED_UPDATE = "needUpdate";

    private NaviBar naviBar;
    private ListView listView;
    private View loadingView;
    private ExpressionListAdapter adapter;
    /**
     * Packages ticked in the list.
     */
    private final Set<Long> checkedIds = new HashSet<>();

    private final MarketHandler handler = new MarketHandler(this);

    /**
     * Outcome of loading the configuration: 2 loaded, 3 a message to show, 4 failed; 458753 a
     * package's download state changed, so its row is bound again.
     */
    static class MarketHandler extends DownloadHandler {
        private final WeakReference<ExpressionMarket> ref;

        MarketHandler(ExpressionMarket activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ExpressionMarket activity = ref.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 458753:
                case 2:
                    activity.showPackages();
                    break;
                case 3:
                    activity.loadingView.setVisibility(View.GONE);
                    if (msg.obj != null) {
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    activity.loadingView.setVisibility(View.GONE);
                    Toast.makeText(activity, R.string.roam_net_error, Toast.LENGTH_SHORT).show();
                    activity.showPackages();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.expression_market;
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.expression_market_navibar);
        listView = (ListView) findViewById(R.id.expression_market_list);
        loadingView = findViewById(R.id.expression_market_loading);
    }

    @Override
    protected void initParam(Context context) {
        boolean needUpdate = getIntent() != null && getIntent().getBooleanExtra(EXTRA_NEED_UPDATE, false);
        adapter = new ExpressionListAdapter(this, ExpressionLogic.getInstance().getEmotionCursor(), listView, checkedIds);
        listView.setAdapter(adapter);
        loadingView.setVisibility(View.VISIBLE);
        // Without news from the server the configuration on the device is enough.
        ExpressionLogic.getInstance().fetchEmotionList(this, !needUpdate, handler, checkedIds);
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Lists the packages as stored now.
     */
    void showPackages() {
        loadingView.setVisibility(View.GONE);
        Cursor cursor = ExpressionLogic.getInstance().getEmotionCursor();
        adapter.setCheckedIds(checkedIds);
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
