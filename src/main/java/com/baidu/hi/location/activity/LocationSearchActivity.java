/*
 * Searches places live as the user types. Each text change trims the field and calls search, which
 * records the keyword as current and starts a search in the given city. Each callback compares the
 * keyword its search was started for with the current one and updates the list only when they
 * match, so an answer that arrives after the user typed on is dropped. Tapping a result returns
 * its coordinates, name and address with RESULT_OK and closes the screen.
 */
package com.baidu.hi.location.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.BaiduLocationMap;
import com.baidu.hi.location.LocationMapApi;
import com.baidu.hi.location.adapter.PoiAdapter;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places by keyword in the city given as "my_location_city" and hands the chosen one back
 * to the map screen: latitude, longitude, name and "addr".
 */
public class LocationSearchActivity extends Activity {

    private LocationMapApi searchController;
    private PoiAdapter poiAdapter;
    private final List<PoiInfo> pois = new ArrayList<>();
    /**
     * Null when the intent carries no city. It is passed as it is to every search.
     */
    private String city;
    /** the keyword the list shows results for; answers to older keywords are dropped */
    private String currentKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        city = getIntent().getStringExtra("my_location_city");
        searchController = new BaiduLocationMap(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText searchEdit = new EditText(this);
        searchEdit.setSingleLine(true);
        ListView listView = new ListView(this);
        root.addView(searchEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the list fill all the space below the single-line
        // field.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        poiAdapter = new PoiAdapter(this, pois);
        listView.setAdapter(poiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiInfo info = pois.get(position);
                Intent data = new Intent();
                // A result without a location sends back no latitude or longitude extras, so the
                // caller gets whatever default it reads them with.
                if (info.location != null) {
                    data.putExtra("latitude", info.location.latitude);
                    data.putExtra("longitude", info.location.longitude);
                }
                data.putExtra("name", info.name);
                data.putExtra("addr", info.address);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
    }

    private void search(final String keyword) {
        // Set before the empty check, so clearing the field also voids any searches still running.
        currentKeyword = keyword;
        if (TextUtils.isEmpty(keyword)) {
            showPois(new ArrayList<PoiInfo>());
            return;
        }
        // Always asks for the first page (0); no later page is ever requested.
        searchController.searchPoi(city, keyword, 0, new LocationMapApi.PoiSearchCallback() {
            @Override
            public void onPoiFound(List<PoiInfo> result, int totalnum) {
                // For example, typing "ca" and then "caf": the answer for "ca" finds
                // currentKeyword is "caf" and is ignored.
                if (keyword.equals(currentKeyword)) {
                    showPois(result);
                }
            }

            @Override
            public void onPoiEmpty() {
                // An empty answer and an error for the current keyword both show an empty list.
                if (keyword.equals(currentKeyword)) {
                    showPois(new ArrayList<PoiInfo>());
                }
            }

            @Override
            public void onPoiError() {
                if (keyword.equals(currentKeyword)) {
                    showPois(new ArrayList<PoiInfo>());
                }
            }
        });
    }

    private void showPois(List<PoiInfo> result) {
        // The adapter was built over this same list, so the list is refilled in place rather than
        // replaced.
        pois.clear();
        pois.addAll(result);
        poiAdapter.setPois(pois);
        poiAdapter.notifyDataSetChanged();
    }
}
