/*
 * Lists the account's logged-in devices from PeerInfoManager; each row shows the device name,
 * login time, location and platform icon, plus a button to force that device offline. The Android
 * platform row is labelled as this device, with a greyed button made non-clickable. Other rows get
 * a KickOutClickListener that asks LoginLogic to kick the peer and reports a statistic.
 * refreshDevices only swaps the list, so callers must call notifyDataSetChanged to redraw.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.StatEventReportUtil;

import java.util.List;

@SuppressLint("InflateParams")
public class MultipeerAdapter extends BaseAdapter {

    final class DeviceViewHolder {

        TextView deviceNameView;

        TextView timeView;

        ImageView platformIcon;

        TextView kickOutButton;

        /**
         * 定位
         */
        TextView locationView;
    }

    private final LayoutInflater inflater;

    /**
     * Package-visible and read again by KickOutClickListener at click time, so a click acts on
     * whatever list is current then.
     */
    List<PeerInfo> devices;

    public MultipeerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        devices = PeerInfoManager.getInstance().getPeerInfos();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item and id 0 for every row; code needing the device must index devices
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 刷新设备信息
     */
    public void refreshDevices() {
        devices = PeerInfoManager.getInstance().getPeerInfos();
    }

    @Override
    @SuppressLint({ "SetTextI18n" })
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeviceViewHolder holder;
        if (convertView == null) {
            holder = new DeviceViewHolder();
            convertView = inflater.inflate(R.layout.setting_multipeer_item, null);
            holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_multipeer_platform);

            holder.timeView = (TextView) convertView.findViewById(R.id.tv_multipeer_time);

            holder.platformIcon = (ImageView) convertView.findViewById(R.id.iv_multipeer_platform);

            holder.kickOutButton = (TextView) convertView.findViewById(R.id.btn_kickout);

            holder.locationView = (TextView) convertView.findViewById(R.id.tv_multipeer_location);

            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // time is in seconds; multiplying by 1000L keeps the product in long arithmetic. The
        // result is shown as "MM-dd" and "HH:mm" joined by three spaces.
        String dateTime = DateUtils.formatTimeMillis(devices.get(position).time * 1000L, "MM-dd");
        String time = DateUtils.formatTimeMillis(devices.get(position).time * 1000L, "HH:mm");
        holder.timeView.setText(dateTime + "   " + time);

        holder.deviceNameView.setText(devices.get(position).device);
        holder.locationView.setText(devices.get(position).location);

        // 1: WebIM, 2: PC, 4: Mac, 8: Android, 16: iPhone
        switch (devices.get(position).platform) {
            case 16:
                holder.platformIcon.setImageResource(R.drawable.peerimg_iphone);
                break;
            case 8:
                holder.platformIcon.setImageResource(R.drawable.peerimg_android);
                break;
            case 4:
                holder.platformIcon.setImageResource(R.drawable.peerimg_mac);
                break;
            case 2:
                holder.platformIcon.setImageResource(R.drawable.peerimg_pc);
                break;
            case 1:
                holder.platformIcon.setImageResource(R.drawable.peerimg_webim);
                break;
            // Unknown platform codes leave whatever icon the recycled row already had.
            default:
                break;
        }

        // The Android code 8 is the one treated as the current device.
        if (devices.get(position).platform == 8) {
            holder.kickOutButton.setText(R.string.this_device);
            holder.kickOutButton.setTextColor(Color.parseColor("#979899"));
            holder.kickOutButton.setClickable(false);
        } else {
            holder.kickOutButton.setText(R.string.force_offline);
            holder.kickOutButton.setTextColor(Color.parseColor("#007aff"));
            // A new listener is bound on each getView, carrying this row's position.
            holder.kickOutButton.setOnClickListener(new KickOutClickListener(position));
        }

        return convertView;
    }

    private class KickOutClickListener implements View.OnClickListener {

        private final int position;

        KickOutClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Clickable is off only while the synchronous calls below run and is turned back on
            // right after them.
            v.setClickable(false);

            // 踢人
            LoginLogic.getInstance().kickOutPeer(devices.get(position));
            // iPhone and Android kicks are reported as mobile, Mac and PC as PC; WebIM and other
            // codes report nothing.
            switch (devices.get(position).platform) {
                case 16:
                case 8:
                    StatEventReportUtil.reportKickoutMobile();
                    break;
                case 4:
                case 2:
                    StatEventReportUtil.reportKickoutPc();
                    break;
                default:
                    break;
            }

            v.setClickable(true);

        }
    }

}
