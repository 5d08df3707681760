/*
 * Shows a list of GroupApp entries as square grid cells in a RecyclerView and opens an app when
 * its cell is tapped. The constructor computes one cell edge from the screen width,
 * onCreateViewHolder applies it to each inflated cell, and onBindViewHolder fills in the name and
 * logo, hides every status badge and attaches the click handler. The adapter reads the caller's
 * list directly rather than a copy, so changes to that list only appear once the adapter is
 * notified.
 */
package com.baidu.hi.group.app;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.widget.progress.CircleProgress;

import java.util.List;

public class GroupAppAdapter extends RecyclerView.Adapter<GroupAppAdapter.GroupAppViewHolder> {

    /**
     * Kept so the click handler can hand it to GroupAppLogic when starting an app.
     */
    final Context context;

    private final int itemSize;

    /**
     * May be null; getItemCount then reports zero items, so nothing is bound.
     */
    private final List<GroupApp> groupApps;

    public GroupAppAdapter(Context context, List<GroupApp> groupApps) {
        this.groupApps = groupApps;
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point p = new Point();
            wm.getDefaultDisplay().getSize(p);
            // The cell edge is two ninths of the screen width left after a 12dp margin on each
            // side; for example, width 1080 with 12dp = 36px gives (1080 - 72) * 2 / 9 = 224 after
            // integer division.
            itemSize = (p.x - CommonUtils.dip2px(context, 12.0f) * 2) * 2 / 9;
        } else {
            // Without a window manager the cells get zero width and height.
            itemSize = 0;
            LogUtil.e("GroupAppAdapter", "WindowManager is null");
        }
    }

    @NonNull
    @Override
    public GroupAppViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The cell is inflated without a parent, so its size comes only from the layout params set
        // next.
        View view = View.inflate(viewGroup.getContext(), R.layout.askerov_example_item_grid, null);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
        view.setLayoutParams(layoutParams);
        return new GroupAppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupAppViewHolder groupAppViewHolder, int i) {
        final GroupApp groupApp = groupApps.get(i);
        groupAppViewHolder.nameText.setText(groupApp.getName());
        // Holders are recycled, so every badge and the progress value are reset here; otherwise a
        // reused cell could keep another app's state.
        groupAppViewHolder.deleteIcon.setVisibility(View.GONE);
        groupAppViewHolder.newIcon.setVisibility(View.GONE);
        ImageLoaderManager.getInstance().displayEapp(groupApp.getLogo(), groupAppViewHolder.logoImg);

        groupAppViewHolder.msgIcon.setVisibility(View.GONE);
        groupAppViewHolder.progress.setVisibility(View.GONE);
        groupAppViewHolder.progress.setmSubCurProgress(0);
        groupAppViewHolder.updateIcon.setVisibility(View.GONE);
        groupAppViewHolder.downIcon.setVisibility(View.GONE);
        groupAppViewHolder.loadingEdge.setVisibility(View.GONE);
        groupAppViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A status of 0 only logs; any other status starts the app with no extra data.
                if (groupApp.getStatus() == 0) {
                    LogUtil.I("GroupAppAdapter", "onClick:: 没有开启");
                } else {
                    GroupAppLogic.getInstance().startGroupApp(context, groupApp, null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupApps == null ? 0 : groupApps.size();
    }

    /**
     * Looks each child view up once when the holder is created, so binding never repeats
     * findViewById.
     */
    public class GroupAppViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView logoImg;
        final ImageView downIcon;
        final ImageView updateIcon;
        final ImageView msgIcon;
        final ImageView deleteIcon;
        final CircleProgress progress;
        final ImageView loadingEdge;
        final ImageView newIcon;

        GroupAppViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.item_name);
            logoImg = (itemView.findViewById(R.id.item_logo));
            downIcon = (itemView.findViewById(R.id.item_down_icon));
            updateIcon = (itemView.findViewById(R.id.item_update_icon));
            msgIcon = (itemView.findViewById(R.id.item_msg_icon));
            deleteIcon = (itemView.findViewById(R.id.item_delete_icon));
            progress = itemView.findViewById(R.id.sector);
            loadingEdge = itemView.findViewById(R.id.loading_edge);
            newIcon = itemView.findViewById(R.id.item_new_icon);
        }
    }
}
