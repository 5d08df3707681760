/*
 * Placeholder view for error or empty states: it inflates a host layout into itself and keeps its
 * title, info text, reload button and icon. Every constructor applies the classic look through
 * setClassicUI. Callers then overwrite text, images, colours and visibility through the setters. A
 * later setClassicUI call resets the colours, icon and button background set before it.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.ResourceUtils;

public class EmptyView extends RelativeLayout {

    private TextView title;
    private TextView info;
    private TextView reloadButton;
    private ImageView icon;

    public EmptyView(Context context) {
        super(context);
        initView(context, true);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, true);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, true);
    }

    /**
     * The constructors always pass true here. Inflating with this view as root and attachToRoot
     * set to true adds the layout as a child, so the lookups search the inflated children.
     */
    private void initView(Context context, boolean isClassicUI) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View emptyView = inflater.inflate(ResourceUtils.getHostLayoutId("aps_center_discovery_empty_view_layout"), this, true);
        title = (TextView) emptyView.findViewById(ResourceUtils.getHostIdId("aps_center_detail_title"));
        info = (TextView) emptyView.findViewById(ResourceUtils.getHostIdId("aps_center_detail_info"));
        reloadButton = (TextView) emptyView.findViewById(ResourceUtils.getHostIdId("aps_center_empty_btn_reload"));
        icon = (ImageView) emptyView.findViewById(ResourceUtils.getHostIdId("aps_center_empty_icon"));
        setClassicUI(isClassicUI);
    }


    public TextView getDetailInfoTextView() {
        return info;
    }

    public TextView getDetailTitleTextView() {
        return title;
    }

    public void setBtnBackground(int rid) {
        if (reloadButton != null) {
            reloadButton.setBackgroundResource(rid);
        }
    }

    /**
     * Overrides the text colour applied by setClassicUI until that method runs again.
     */
    public void setBtnColor(int color) {
        if (reloadButton != null) {
            reloadButton.setTextColor(color);
        }
    }

    public void setBtnText(CharSequence text) {
        if (reloadButton != null) {
            reloadButton.setText(text);
        }
    }

    /**
     * Uses the flag to pick one colour for the title, info and button text, plus a matching icon
     * and button background. Unlike the null-guarded setters, it dereferences all four views, so
     * the layout must contain every id looked up in initView.
     */
    public void setClassicUI(boolean isClassicUI) {
        int resId;
        if (isClassicUI) {
            resId = ResourceUtils.getHostColorId("aps_center_novel_comment_empty_color");
        } else {
           resId = ResourceUtils.getHostColorId("aps_center_home_theme_not_classic_textview_color");
        }
        title.setTextColor(getResources().getColor(resId));
        info.setTextColor(getResources().getColor(resId));
        reloadButton.setTextColor(getResources().getColor(resId));

        String iconResource;
        if (isClassicUI) {
            iconResource = "aps_center_common_icon_no_wifi";
        } else {
            iconResource = "aps_center_common_icon_no_wifi_black";
        }
        icon.setBackground(ResourceUtils.getHostDrawable(iconResource));

        Drawable btnBgRes;
        if (isClassicUI) {
            btnBgRes = ResourceUtils.getHostDrawable("aps_center_common_empty_btn_bg_selector");
        } else {
            btnBgRes = ResourceUtils.getHostDrawable("aps_center_common_empty_btn_bg_black_selector");
        }
        reloadButton.setBackground(btnBgRes);
    }

    /**
     * GONE makes the info line take no space, so the layout closes up around it.
     */
    public void setDeatilInfoHide() {
        if (info != null) {
            info.setVisibility(GONE);
        }
    }

    public void setDeatilInfoShow() {
        if (info != null) {
            info.setVisibility(VISIBLE);
        }
    }

    public void setDetailInfoText(String text) {
        if (info != null) {
            info.setText(text);
        }
    }

    public void setDetailTitleHide() {
        if (title != null) {
            title.setVisibility(GONE);
        }
    }

    public void setDetailTitleShow() {
        if (title != null) {
            title.setVisibility(VISIBLE);
        }
    }

    public void setDetailTitleText(String text) {
        if (title != null) {
            title.setText(text);
        }
    }

    public void setDetailTitleTextColor(int color) {
        if (title != null) {
            title.setTextColor(color);
        }
    }

    /**
     * Unguarded, like the three methods after it, so the reload button and the icon must exist in
     * the layout.
     */
    public void setEmptyButtonVisiblity(int vis) {
        reloadButton.setVisibility(vis);
    }

    /**
     * Replaces the icon background chosen by setClassicUI with the given resource.
     */
    public void setEmptyViewImage(int rid) {
        icon.setBackgroundResource(rid);
    }

    /**
     * Changes only the icon's visibility; the rest of the view keeps its own.
     */
    public void setEmptyViewVisiblity(int vis) {
        icon.setVisibility(vis);
    }

    /**
     * This listener is the only click handling this class gives the reload button.
     */
    public void setReloadClickListener(View.OnClickListener l) {
        reloadButton.setOnClickListener(l);
    }
}
