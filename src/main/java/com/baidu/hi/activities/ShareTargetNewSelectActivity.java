/*
 * Shows one list of share targets and reports the tapped one to the selector activity returned by
 * getSecondActivity. initParam reads the SelectParameters and an optional forward-to-app origin
 * from the intent extras, then picks the adapter. A positive origin gives an app list; otherwise
 * the list is built from the VIP ids and names. A tap passes the item's id and a type code to
 * select. select records it and, when only one target is allowed, hands it to the selector's
 * onSelectFinish.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ForwardToAppsAdapter;
import com.baidu.hi.adapter.ShareTargetAdapter;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类描述：分享目标选择
 */
public class ShareTargetNewSelectActivity extends BaseActivity{

    private static final String TAG = "ShareTargetNewSelectActivity";

    /* 自定义actionbar */
    private NaviBar naviBar;

    /* 联系人列表 */
    private ListView listView;
    /**
     * vipIds and vipPersonName come from the parameters and feed ShareTargetAdapter; both stay
     * null when no parameters extra was passed.
     */
    private List<Long> vipIds;
    private Map<Long, String> vipPersonName;
    /**
     * Stays null when forwardAppFrom is not positive and vipIds is null; the list then has no
     * adapter, and the click handler's null check skips every tap.
     */
    BaseAdapter adapter;
    private SelectParameters mSelectParameters;
    private SelectActivity selectActivity;

    /**
     * 分享应用相关
     */
    private int forwardAppFrom;

    /** 要返回的值 */
    private final SparseArray<List<Long>> selectedIds = new SparseArray<List<Long>>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_target_new_target;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        listView = (ListView) findViewById(R.id.new_target_ls);
    }

    @Override
    protected void initParam(Context context) {
        Bundle bundle = getIntent().getExtras();
        // Both extras are read only when a parameters object is present; otherwise forwardAppFrom
        // keeps 0 and the VIP list branch below is the only one possible.
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = (SelectParameters) bundle.getParcelable("parameters");
            forwardAppFrom = bundle.getInt("forward_to_app_from", 0);
        }
        BaseBridgeActivity st = getSecondActivity();
        if (st != null) {
            selectActivity = st;
        }
        if (mSelectParameters != null) {
            naviBar.setTitle(mSelectParameters.getNotice());
            vipIds = mSelectParameters.getVipIds();
            vipPersonName = mSelectParameters.getVipPersonName();
        }

        // A positive origin takes priority over the VIP list even when VIP ids exist, and its
        // title replaces the notice title set just above.
        if (forwardAppFrom > 0) {
            naviBar.setTitle(getString(R.string.send_to_app_apps));
            adapter = new ForwardToAppsAdapter(context, forwardAppFrom);
            // Only the presence of the multi-select extra is checked, not its value; any non-null
            // value shows the cancelable notice dialog.
            if (bundle != null && bundle.get("multi_select_id_key") != null) {
                DialogLogic.getInstance().showTopDialogCancelable(null, getString(R.string.share_multi_to_app),
                        getString(R.string.msg_delete_i_know),
                        null, false);
            }
        } else if (vipIds != null) {
            adapter = new ShareTargetAdapter(context, vipIds, vipPersonName);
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
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // App rows hold an EappEntity whose agent id is reported with type 10; in every
                // other adapter the item is itself a Long id reported with type 1.
                if (adapter != null && adapter.getItem(position) != null) {
                    if (adapter instanceof ForwardToAppsAdapter) {
                        select(((EappEntity) adapter.getItem(position)).getAgentId(), 10);
                    } else {
                        select((Long) adapter.getItem(position), 1);
                    }
                }
            }
        });
    }

    /** 点击选中会话，如果有第二个activity则回调给第二个activity */
    void select(final long imid, final int type) {
        LogUtil.d(TAG, "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewSelectActivity::select imid->" + imid + "type->" + type);
        // Clearing first leaves only this pick, so the get below returns null and a fresh list is
        // built; for example, type 1 and id 42 yield {1: [42]}.
        selectedIds.clear();
        List<Long> ids = selectedIds.get(type);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        ids.add(imid);
        selectedIds.put(type, ids);

        // Results go out only when the parameters allow exactly one target and a selector exists;
        // with any other limit the pick is stored but nothing is sent. If the selector has no
        // callback yet, ShareLogic.selectVCardTarget is called on it before onSelectFinish.
        if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectFinish(new Activity[] {this}, selectedIds);
        }
    }
}
