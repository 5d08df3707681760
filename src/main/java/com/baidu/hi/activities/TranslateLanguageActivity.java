/*
 * Lists the translation languages from a string array. When one is tapped, it saves that position
 * to preferences, sets it as TranslateLogic's current index, clears TranslateLogic and closes the
 * screen.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.LanguageAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslateLanguageActivity extends BaseActivity {


    private ListView listView;

    private LanguageAdapter adapter;

    /**
     * Backing list handed to the adapter; initData copies the array into it.
     */
    private final List<String> languageData = new ArrayList<String>();

    private String[] dataArray;

    private NaviBar naviBar;


    @Override
    protected int getLayoutId() {
        return R.layout.translate_language_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        listView = (ListView) findViewById(R.id.transfer_language_ls);
    }

    @Override
    protected void initParam(Context context) {
        dataArray = getResources().getStringArray(R.array.translate_language);
    }

    @Override
    protected Handler initHandler() {
        // No handler: this screen reacts to no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The rows follow the translate_language array order, so the tapped position
                // doubles as the language index.
                PreferenceUtil.setTranslateLanguageIndex(position);
                TranslateLogic.getInstance().setCurrentIndex(position);
                TranslateLogic.getInstance().clearAll();
                finish();
            }
        });
    }

    private void initData() {
        // Fallback that loads the array here when initParam has not set it yet.
        if (dataArray == null) {
            dataArray = getResources().getStringArray(R.array.translate_language);
        }
        Collections.addAll(languageData, dataArray);
        // The adapter is created once; on later calls it is only notified of the change.
        if (adapter == null) {
            adapter = new LanguageAdapter(this, languageData);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

}
