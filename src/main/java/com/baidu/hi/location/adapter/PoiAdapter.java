/*
 * Backs a list of PoiInfo entries, with one row per entry showing its name, its address and a
 * check mark for the selected entry. Callers can replace, extend or clear the list and choose the
 * selected entry. selectPoi also moves the chosen point to the front unless a pinned entry is set.
 * Entries are matched by location, and points less than one metre apart count as the same. With
 * sourceType 200 or 201, the first row's address is hidden.
 */
package com.baidu.hi.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.utils.StringUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

    private Context context;

    private List<PoiInfo> pois;

    private int sourceType;

    private PoiInfo selectedPoi;

    private PoiInfo pinnedPoi;

    /**
     * This constructor leaves pinnedPoi null and sourceType 0, so the first row keeps its address
     * and selectPoi may reorder the list.
     */
    public PoiAdapter(Context context, List<PoiInfo> pois) {
        this.context = context;
        this.pois = pois;
    }

    public PoiAdapter(Context context, List<PoiInfo> pois, PoiInfo pinnedPoi, int sourceType) {
        this.context = context;
        this.pois = pois;
        this.pinnedPoi = pinnedPoi;
        this.sourceType = sourceType;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return pois == null ? 0 : pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois == null ? null : pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse their cached ViewHolder. Each visibility below is set on every pass,
        // so state from a previously bound row never carries over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_map_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_location_name);
            holder.addressView = (TextView)convertView.findViewById(R.id.tv_location_addr);
            holder.checkView = (ImageView)convertView.findViewById(R.id.img_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        PoiInfo poiInfo = this.pois.get(position);
        if (StringUtil.hasNonBlankText(poiInfo.name)) {
            holder.tvName.setVisibility(View.VISIBLE);
            holder.tvName.setText(poiInfo.name);
        } else {
            holder.tvName.setVisibility(View.GONE);
        }
        if (StringUtil.hasNonBlankText(poiInfo.address)) {
            holder.addressView.setVisibility(View.VISIBLE);
            holder.addressView.setText(poiInfo.address);
        } else {
            holder.addressView.setVisibility(View.GONE);
        }
        if (position == 0
                && (sourceType == 201 || sourceType == 200)) {
            //这两种类型下首项不显示地址
            holder.addressView.setVisibility(View.GONE);
        }
        // A check needs a matching location and an equal, non-null name, so a selected POI without
        // a name never shows a check.
        if (this.selectedPoi != null && isSameLocation(this.selectedPoi.location, poiInfo.location) &&
                this.selectedPoi.name != null && this.selectedPoi.name.equals(poiInfo.name)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView addressView;
        ImageView checkView;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setPois(List<PoiInfo> poiInfoList) {
        this.pois = poiInfoList;
    }

    public void addPois(List<PoiInfo> poiInfoList) {
        // addPois and clearPois change the adapter's current list in place, which is the same list
        // object the caller passed to the constructor or to setPois.
        this.pois.addAll(poiInfoList);
    }

    public void clearPois() {
        this.pois.clear();
    }

    /**
     * 选中某个热点
     */
    public void selectPoi(PoiInfo poi) {
        if (poi != null) {
            boolean isPoiFind = false;
            // The loop breaks straight after the remove and the add, so the iterator never
            // advances over the changed list.
            for (PoiInfo poiInfo : this.pois) {
                if (isSameLocation(poiInfo.location, poi.location)) {
                    isPoiFind = true;
                    if (pinnedPoi == null) {
                        // 把热点内子项提前
                        this.pois.remove(poiInfo);
                        this.pois.add(0, poiInfo);
                    }
                    break;
                }
            }
            if (!isPoiFind) {
                // 新的热点插入到首位
                this.pois.add(0, poi);
            }
        }
        // A null poi clears the selection and leaves the list untouched.
        this.selectedPoi = poi;
    }

    /**
     * 只设置选中项，不调整列表顺序
     */
    public void setSelectedPoi(PoiInfo poiInfo) {
        this.selectedPoi = poiInfo;
    }

    /**
     * 设置固定项，存在时选中项不再移到首位
     */
    public void setPinnedPoi(PoiInfo pinnedPoi) {
        this.pinnedPoi = pinnedPoi;
    }

    /**
     * 判断经纬度是否相同（或距离小于1米）
     */
    public boolean isSameLocation(LatLng latLng1, LatLng latLng2) {
        // Exact equality is checked first. Otherwise the distance in metres must be under 1, so
        // two points 0.4 m apart match and points 1.5 m apart do not.
        return ((latLng1.latitude == latLng2.latitude && latLng1.longitude == latLng2.longitude)
                || (DistanceUtil.getDistance(latLng1, latLng2) < 1));
    }
}
