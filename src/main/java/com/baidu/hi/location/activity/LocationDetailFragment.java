/*
 * Shows one sent location inside another screen. onCreateView reads the arguments, centres the map
 * on the point and marks it, then wires two buttons: one moves the map back to the point, the
 * other lists map apps. onResume fills that app list and hides the navigate button while the list
 * is empty, so showMapApps only works with the list that onResume last built. The MapView is
 * resumed, paused and destroyed along with the fragment and its view.
 */
package com.baidu.hi.location.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.BaiduLocationMap;
import com.baidu.hi.location.LocationMapApi;
import com.baidu.hi.location.geo.DialogHelper;
import com.baidu.hi.location.geo.MapNavigator;
import com.baidu.hi.utils.StringUtil;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a sent location inside another screen: the map centred on it with a marker, its name and
 * address, a button that moves the map back to it and one that opens it in a map app. Arguments:
 * name, address, latitude, longitude.
 */
public class LocationDetailFragment extends Fragment {

    private MapView mapView;
    private TextView nameView;
    private TextView addressView;
    private Button msgLocationButton;
    private Button navigateButton;

    private LocationMapApi locationController;

    private String name;
    private String address;
    private double latitude;
    private double longitude;

    /**
     * Empty until onResume fills it. The positions in the dialog's items index into this list.
     */
    private List<String> appNames = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called before the layout holding the MapView is inflated, because the map SDK must be
        // initialised before a MapView is created.
        SDKInitializer.initialize(getActivity().getApplicationContext());
        View root = inflater.inflate(R.layout.location_detail_fragment, container, false);
        mapView = (MapView) root.findViewById(R.id.lib_detail_bd_mapview);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
        nameView = (TextView) root.findViewById(R.id.lib_tv_detail_name);
        addressView = (TextView) root.findViewById(R.id.lib_tv_detail_addr);
        msgLocationButton = (Button) root.findViewById(R.id.lib_bt_msg_location);
        navigateButton = (Button) root.findViewById(R.id.lib_bt_send);

        // With no arguments, or with the coordinates missing, the point stays at latitude 0,
        // longitude 0. The name view then falls back to the default label.
        Bundle args = getArguments();
        if (args != null) {
            name = args.getString("name");
            address = args.getString("address");
            latitude = args.getDouble("latitude", 0);
            longitude = args.getDouble("longitude", 0);
        }
        nameView.setText(StringUtil.hasNonBlankText(name) ? name : getString(R.string.location_display_msg));
        // A blank address leaves the view with whatever text the layout gives it.
        if (StringUtil.hasNonBlankText(address)) {
            addressView.setText(address);
        }

        locationController = new BaiduLocationMap(getActivity(), mapView.getMap());
        LatLng position = new LatLng(latitude, longitude);
        locationController.moveMapTo(position);
        locationController.addCenterMarker(position);

        msgLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the point again from the stored coordinates, so a user who panned away
                // returns to the point set when the view was created.
                locationController.moveMapTo(new LatLng(latitude, longitude));
            }
        });
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapApps();
            }
        });
        return root;
    }

    private void showMapApps() {
        final Context context = getActivity();
        String[] items = appNames.toArray(new String[appNames.size()]);
        DialogHelper.getInstance().showListDialog(context, "", items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Label handed to the map app: the name, or the address when the name is blank.
                // For example, name "  " and address "X Road" gives "X Road".
                String nameInfo = StringUtil.hasNonBlankText(name) ? name : address;
                String app = appNames.get(i);
                // The tapped entry is matched by its shown text against the three app labels. An
                // entry equal to none of them does nothing.
                if (app.equals(getString(R.string.location_app_baidu))) {
                    MapNavigator.getInstance().openBaiduMap(context, latitude, longitude, nameInfo);
                } else if (app.equals(getString(R.string.location_app_gaode))) {
                    MapNavigator.getInstance().openGaodeMap(context, latitude, longitude, nameInfo);
                } else if (app.equals(getString(R.string.location_app_tengxun))) {
                    MapNavigator.getInstance().openTencentMap(context, latitude, longitude, nameInfo);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Rebuilt on every resume, so apps installed or removed while the screen was away show up.
        // With none found, the navigate button is GONE and the dialog can't be opened.
        appNames = MapNavigator.getInstance().findMapApps(getActivity(), new LatLng(latitude, longitude));
        navigateButton.setVisibility(appNames.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map together with the view; onCreateView creates a new MapView each time it
        // runs.
        mapView.onDestroy();
    }
}
