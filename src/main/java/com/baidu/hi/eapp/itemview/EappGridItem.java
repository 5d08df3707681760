/*
 * Binds one app tile in a grid. viewType 1 shows a delete badge whose click posts DeleteEappEvent,
 * while viewType 0 may show a message badge. The tile sizes itself from the holder, labels agent
 * ids 1 and 2 with fixed strings and loads the logo. It shows a progress ring when
 * ActiveEappManager reports a state for the agent. The entity state picks a download or update
 * icon and dims the logo.
 */
package com.baidu.hi.eapp.itemview;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AppAgentState;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.DeleteEappEvent;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.progress.CircleProgress;
import com.baidu.mail.utils.LogUtils;

public class EappGridItem<T> extends BaseEappItemAdapter<T> {

    @Override
    public int getLayoutId() {
        return R.layout.eapp_item_grid;
    }

    /**
     * The suppression covers the int setAlpha calls on ImageView, which are deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void bind(ItemViewHolder holder, T t, int index, int viewType) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getChildSize(), ItemViewHolder.getHeight()));
        final RelativeLayout itemDivider = (RelativeLayout) holder.itemView.findViewById(R.id.item_divider);
        final TextView itemName = (TextView) holder.itemView.findViewById(R.id.item_name);
        final ImageView itemLogo = (ImageView) holder.itemView.findViewById(R.id.item_logo);
        final ImageView itemLoad = (ImageView) holder.itemView.findViewById(R.id.item_down_icon);
        final ImageView itemUpdate = (ImageView) holder.itemView.findViewById(R.id.item_update_icon);
        final ImageView itemMsg = (ImageView) holder.itemView.findViewById(R.id.item_msg_icon);
        final RelativeLayout itemDelete = (RelativeLayout) holder.itemView.findViewById(R.id.item_delete_icon);
        CircleProgress mCircleProgress = (CircleProgress) holder.itemView.findViewById(R.id.sector);
        ImageView mImageProgress = (ImageView) holder.itemView.findViewById(R.id.loading_edge);
        itemDelete.setTag(this);
        final EappEntity eappEntity = (EappEntity) t;
        if (viewType == 1) {
            itemDivider.setBackgroundResource(R.drawable.eapp_center_eapp_edit_divider);
            itemDelete.setVisibility(View.VISIBLE);
        } else {
            itemDelete.setVisibility(View.GONE);
            itemDivider.setBackgroundColor(Color.parseColor("#00000000"));
        }
        // A new listener per bind captures this row's entity, so a reused view deletes the app it
        // currently shows rather than an earlier one.
        itemDelete.setOnClickListener(new DeleteClickListener(eappEntity));

        // The long agent id is narrowed to int for the switch; ids 1 and 2 get localized labels
        // instead of the entity name.
        switch ((int) eappEntity.getAgentId()) {
            case 1:
                itemName.setText(R.string.todo);
                break;
            case 2:
                itemName.setText(R.string.file_assist);
                break;
            default:
                itemName.setText(eappEntity.getName());
                break;
        }

        ImageLoaderManager mImageLoaderManager = ImageLoaderManager.getInstance();
        if (mImageLoaderManager != null) {
            mImageLoaderManager.displayEappDefault2(eappEntity.getLogo(), itemLogo);
        } else {
            LogUtils.i("ItemViewEapp", "create HttpImageLoader fail");
        }

        // The message badge shows only on a normal view (viewType 0) for an app whose level is
        // nonzero.
        if (eappEntity.getAppLevel() == 0 || viewType != 0) {
            itemMsg.setVisibility(View.GONE);
        } else {
            itemMsg.setVisibility(View.VISIBLE);
        }

        // Both branches set the ring and edge image, so a recycled tile does not keep another
        // agent's progress.
        AppAgentState agentState = ActiveEappManager.getInstance().getAgentState(eappEntity.getAgentId());
        if (agentState != null) {
            mCircleProgress.setVisibility(View.VISIBLE);
            mImageProgress.setVisibility(View.VISIBLE);
            mCircleProgress.setmSubCurProgress(agentState.getProgress());
        } else {
            mCircleProgress.setVisibility(View.GONE);
            mImageProgress.setVisibility(View.GONE);
            mCircleProgress.setmSubCurProgress(0);
        }
        // These tags let code holding only the ring read its agent id and reach the edge image
        // shown with it.
        mCircleProgress.setTag(R.id.sector, String.valueOf(eappEntity.getAgentId()));
        mCircleProgress.setTag(R.id.loading_edge, mImageProgress);

        // Opacity is reset to full first because only states 1 and 6 dim it, to 76 of 255, about
        // 30 percent.
        itemLogo.setAlpha(255);
        // State 1 shows the download icon and state 6 the update icon; any other state hides both.
        if (eappEntity.getState() == 1) {
            itemUpdate.setVisibility(View.GONE);
            itemLoad.setVisibility(View.VISIBLE);
            itemLogo.setAlpha(76);
        } else if (eappEntity.getState() == 6) {
            itemLoad.setVisibility(View.GONE);
            itemUpdate.setVisibility(View.VISIBLE);
            itemLogo.setAlpha(76);
        } else {
            itemLoad.setVisibility(View.GONE);
            itemUpdate.setVisibility(View.GONE);
        }
    }

    private class DeleteClickListener implements View.OnClickListener {

        /**
         * Entity captured at bind time; a null entity makes clicks a no-op.
         */
        final EappEntity item;

        DeleteClickListener(EappEntity item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Only the delete badge id acts; other ids fall through to the empty default.
            switch (v.getId()) {
                case R.id.item_delete_icon:
                    if (item != null) {
                        // Reports code 12, then posts the event carrying the common flag and agent
                        // id, with the set-common flag cleared.
                        EappReport reportItem2 = new EappReport(12);
                        LogReporter.getInstance().reportLogDirect(reportItem2);
                        DeleteEappEvent event = new DeleteEappEvent();
                        event.setCommon(item.isCommon());
                        event.setAgentId(item.getAgentId());
                        event.setSetCommonOperation(false);
                        LogUtil.I("ItemViewEapp", "onClick:: 删除->" + item.getName());
                        HiApplication.getInstance().postBusEvent(event);
                    }
                    break;
                default:
            }
        }
    }
}
