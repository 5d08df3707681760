/*
 * A RecyclerView holder that inflates a given layout and supplies item sizes derived from the
 * default display's width. The width-based sizes are computed once and cached in static fields
 * that every holder shares. The heights are fixed dp values converted to pixels.
 */
package com.baidu.hi.eapp.viewholder;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.hi.utils.CommonUtils;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private final Context mContext;
    /**
     * 0 means not yet computed. Once set, the value is kept for the life of the process, including
     * after a rotation.
     */
    private static int CHILD_SIZE;

    private static int childSizeWide;

    private ItemViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int resId) {
        // attachToRoot is false because RecyclerView attaches item views itself. The parent is
        // passed only so its layout params are used.
        View view = LayoutInflater.from(context).inflate(resId, parent, false);
        return new ItemViewHolder(view, context);
    }



    public int getChildSize() {
        if (CHILD_SIZE == 0) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                // A quarter of the screen width: a 1080 px wide display gives 270. If no
                // WindowManager is found, the value stays 0 and is tried again on the next call.
                CHILD_SIZE = point.x / 4;
            }
        }
        return CHILD_SIZE;
    }


    public int getChildSizeWide() {
        if (childSizeWide == 0) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                // Screen width divided by 3.5, truncated: 1080 px gives 308.57, stored as 308.
                childSizeWide = (int)(point.x / 3.5);
            }
        }
        return childSizeWide;
    }

    public static int getHeight(){
        return CommonUtils.dpToPx(104.0F);
    }

    public static int getLargeHeight() {
        return CommonUtils.dpToPx(120.0F);
    }

}
