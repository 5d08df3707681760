/*
 * Builds a bubble-shaped popup menu of icon-and-label cells from a DropdownHolder and places it
 * above, below or across an anchor view. The constructor resolves a context, falling back to the
 * top activity, then runs initView, setupAdapter and initListener in that order, since each needs
 * what the previous one created. Only a resId of 1 builds anything; for other values, or when no
 * context is found, popupWindow stays null and updatePosition and dismiss do nothing. Tapping a
 * cell passes its index to the holder's itemClickListener and closes the popup.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bubbleview.BubbleFrameLayout;
import com.baidu.hi.bubbleview.BubblePopupWindow;
import com.baidu.hi.bubbleview.RelativePos;
import com.baidu.hi.entity.DropdownHolder;
import com.baidu.hi.msgsearch.ItemActionListener;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

public class BubbleMenuPopup {

    private RecyclerView recyclerView;
    private MenuAdapter adapter;
    BubblePopupWindow popupWindow;
    private RelativePos relativePos;
    DropdownHolder menuData;

    public BubbleMenuPopup(DropdownHolder holder) {
        if (holder != null) {
            this.menuData = holder;
            if (menuData.context == null) {
                menuData.context = BaseActivity.getTopActivity();
                // With no context of its own and no top activity, construction stops here and the
                // menu is never built.
                if (menuData.context == null) {
                    return;
                }
            }
            initView();
            setupAdapter();
            initListener();
        }
    }

    @SuppressLint("InflateParams")
    private void initView() {
        switch (menuData.resId) {
            case 1:
                View view = LayoutInflater.from(menuData.context).inflate(R.layout.bubble_popwindow, null);
                BubbleFrameLayout bubbleFrameLayout = (BubbleFrameLayout) view.findViewById(R.id.pop_bubble);
                recyclerView = (RecyclerView) view.findViewById(R.id.pop_recyclerview);
                popupWindow = new BubblePopupWindow(view, bubbleFrameLayout);
                popupWindow.setPadding(CommonUtils.dpToPx(18.0F));
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                //默认上方显示
                relativePos = new RelativePos(0, 1);
                break;
            default:
        }
    }

    private void setupAdapter() {
        switch (menuData.resId) {
            case 1:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(menuData.context,
                        getSpanCount(menuData.labels.length));
                recyclerView.setLayoutManager(gridLayoutManager);
                final String[] labels;
                final Integer[] icons;
                // At most 12 cells are shown; labels and icons are cut in step, so icons needs at
                // least as many entries as labels up to that cap. For example, 15 labels keep the
                // first 12, laid out 6 per row.
                if (menuData.labels.length > 12) {
                    labels = new String[12];
                    icons = new Integer[12];
                    for (int i = 0; i < 12; i++) {
                        labels[i] = menuData.labels[i];
                        icons[i] = menuData.icons[i];
                    }
                } else {
                    labels = menuData.labels;
                    icons = menuData.icons;
                }
                adapter = new MenuAdapter(menuData.context, labels, icons);
                recyclerView.setAdapter(adapter);
                break;
            default:
        }
    }

    private void initListener() {
        switch (menuData.resId) {
            case 1:
                if (adapter != null) {
                    adapter.setItemListener(new ItemActionListener<Integer>() {
                        @Override
                        public void onItemClick(Integer o) {
                            dispatchItemClick(o);
                        }

                        @Override
                        public void onItemLongClick(Integer o) {
                            dispatchItemLongClick(o);
                        }

                        public void dispatchItemClick(Integer o) {
                            // The tapped index goes in the position argument; parent and view are
                            // null and the id is 0.
                            menuData.itemClickListener.onItemClick(null, null, o, 0L);
                            popupWindow.dismiss();
                        }

                        public void dispatchItemLongClick(Integer o) {
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Columns per row: fewer than 6 items use one row of that many; 6, 11 and 12 or more use 6; 7
     * to 10 use 5, so 8 items give rows of 5 and 3.
     */
    private int getSpanCount(int dataSize) {
        if (dataSize < 6) {
            return dataSize;
        } else if (dataSize == 6 || dataSize == 11) {
            return 6;
        } else if (dataSize >= 12) {
            return 6;
        } else {
            return 5;
        }
    }

    /**
     * Returns the number of menu rows used for the height estimate: 1 for up to 6 labels, 2 above
     * that.
     */
    private int getColumnCount(int dataSize) {
        return dataSize > 6 ? 2 : 1;
    }


    public void updatePosition() {
        // offsetX and offsetY act as the upper and lower screen limits of the area the menu may
        // cover, and viewHeight estimates the menu's height as one px_78 row per menu row plus 6
        // dp.
        if (popupWindow != null && menuData.anchorView != null) {
            DisplayMetrics displayMetrics = menuData.context.getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;
            View anchor = menuData.anchorView;
            int extralY = CommonUtils.dpToPx(6.0F);
            int titleY = menuData.offsetX;
            int chatY = menuData.offsetY;
            int menuHeight = (int) menuData.context.getResources().getDimension(R.dimen.px_78);
            int viewHeight = (menuHeight * getColumnCount(menuData.labels.length)) + extralY;
            int[] viewLand = new int[2];
            anchor.getLocationOnScreen(viewLand);
            int viewY = viewLand[1];
            int anchorHeight = anchor.getHeight();
            LogUtil.d("CustomPopWindow", "titleY: " + titleY + "|chatY: " + chatY + "|viewY: " + viewY + "|viewHeight: " + anchorHeight + "|screenHeight: " + screenHeight);
            // The anchor's top is at or above the upper limit, so part of it may lie outside the
            // area.
            if (viewY <= titleY) {
                LogUtil.d("CustomPopWindow", "顶点在屏幕上面");
                // The anchor's bottom lies between the limits with a full menu height of space
                // under it, so the menu goes below.
                if (viewY + anchorHeight >= titleY && viewY + anchorHeight <= chatY - viewHeight) {
                    LogUtil.d("CustomPopWindow", "在屏幕中间而且下方可以显示长按菜单");
                    relativePos = new RelativePos(0, 2);
                    //在下方展示
                    popupWindow.showArrowTo(anchor, relativePos, 0, extralY);
                } else if (viewY + anchorHeight <= chatY) {
                    LogUtil.d("CustomPopWindow", "没超出屏幕但是下方显示不下长按菜单");
                    // diffY is the distance from the anchor's top to the middle of its part below
                    // the upper limit: with titleY 200, viewY 100 and height 300, it is 100 + 200
                    // / 2 = 200. The position kept from the last call, or the default, is reused.
                    int diffY = (titleY - viewY) + (anchorHeight - (titleY - viewY)) / 2;
                    popupWindow.showArrowTo(anchor, relativePos, 0, -diffY);
                } else {
                    LogUtil.d("CustomPopWindow", "超出屏幕");
                    // The anchor runs past both limits, so diffY reaches from the anchor's top to
                    // the midpoint between the limits.
                    int diffY = (titleY - viewY) + (chatY - titleY) / 2;
                    popupWindow.showArrowTo(anchor, relativePos, 0, -diffY);
                }
            } else {
                LogUtil.d("CustomPopWindow", "顶点在屏幕中间");
                // The top is below the upper limit; above is tried first when the gap to the limit
                // fits the menu, then below.
                if (viewY - titleY >= viewHeight) {
                    LogUtil.d("CustomPopWindow", "在屏幕中间且上方可以展示长按菜单");
                    relativePos = new RelativePos(0, 1);
                    //在上方展示
                    popupWindow.showArrowTo(anchor, relativePos, 0, extralY);
                } else if (viewY + anchorHeight <= chatY - viewHeight) {
                    LogUtil.d("CustomPopWindow", "在屏幕中间且下方可以展示长按菜单");
                    relativePos = new RelativePos(0, 2);
                    popupWindow.showArrowTo(anchor, relativePos, 0, extralY);
                } else if (viewY + anchorHeight <= chatY) {
                    LogUtil.d("CustomPopWindow", "没超出屏幕但是显示不了长按菜单");
                    //居中展示
                    int diffY = anchorHeight / 2;
                    // Neither side has room, so the offset points at the anchor's vertical centre,
                    // half its height down from its top.
                    popupWindow.showArrowTo(anchor, relativePos, 0, -diffY);
                } else {
                    LogUtil.d("CustomPopWindow", "超过了屏幕");
                    // The anchor ends past the lower limit; diffY is half the visible stretch from
                    // its top to that limit.
                    int diffY = (chatY - viewY) / 2;
                    popupWindow.showArrowTo(anchor, relativePos, 0, -diffY);
                }
            }
        }
    }

    public void dismiss() {
        // Skips the call when the window is not showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows parallel label and icon arrays as grid cells. The item listener is read when a cell is
     * bound, so it must be set before binding for the click handler to be attached.
     */
    class MenuAdapter extends RecyclerView.Adapter {

        final String[] labels;
        final Integer[] icons;
        final Context context;

        ItemActionListener<Integer> itemListener;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((MenuViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        MenuAdapter(Context context, String[] labels, Integer[] icons) {
            this.context = context;
            this.labels = labels;
            this.icons = icons;
        }

        @NonNull
        public MenuViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.bubble_popwindow_recycler_item, parent, false);
            return new MenuViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // No labels means no cells.
            return labels == null ? 0 : labels.length;
        }

        public void bindItem(@NonNull MenuViewHolder holder, int position) {
            // Relies on icons having an entry for every label position.
            holder.bind(position, labels[position], icons[position]);
        }

        void setItemListener(ItemActionListener<Integer> listener) {
            this.itemListener = listener;
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {

            final ImageView icon;
            final TextView text;

            MenuViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.popwindow_img);
                text = (TextView) itemView.findViewById(R.id.popwindow_text);
            }

            /**
             * Icon ids of 0 or less skip setting an image.
             */
            void bind(final int position, String label, int iconRes) {
                text.setText(label);
                if (iconRes > 0) {
                    icon.setImageDrawable(context.getResources().getDrawable(iconRes));
                }
                if (itemListener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports the position captured at bind time.
                            itemListener.onItemClick(position);
                        }
                    });
                }
            }
        }
    }
}
