/*
 * Shows a horizontal row of text buttons in a popup and reports each tap as an item click carrying
 * the tapped index. The constructor builds one TextView per menu string, with 15 dp padding and
 * its own IndexClickListener. showAt places the row above the target region, below it, or at
 * screen center, depending on the free space, and swaps the background to match the chosen side.
 * Taps outside the popup close it.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

public class ItemMenuPopup extends PopupWindow {
    private final Context context;
    AdapterView.OnItemClickListener itemClickListener;

    public ItemMenuPopup(Context context, String[] menuItems) {
        super(context);
        this.context = context;
        // With a null or empty array no content view is set, though the background and
        // outside-touch settings below still apply.
        if (menuItems != null && menuItems.length > 0) {
            LinearLayout layout = new LinearLayout(context);
            final int padding = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menuItems.length; i++) {
                TextView textView = new TextView(context);
                textView.setText(menuItems[i]);
                textView.setTextSize(16);
                // Each item gets its own listener that captures its index, so the callback reports
                // position i without needing an adapter.
                textView.setOnClickListener(new IndexClickListener(i));
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundResource(R.drawable.general_button_selector);
                layout.addView(textView);
            }
            setContentView(layout);
        }
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popmenu_dialog));
        setOutsideTouchable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * top and bottom are the y coordinates of the target region, and 150 is the pixel space
     * required on a side. Example: top 400 shows the popup at y 400. Top 100 with display height
     * 1920 and bottom 1000 leaves 920 free below, so it shows at y 1100 with the reversed
     * background.
     */
    public void showAt(View anchor, final int top, final int bottom) {
        if (top > 150) {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popmenu_dialog));
            showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, top);
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // If the window manager is missing, or there is too little room below, the popup falls
            // through to the centered placement.
            if (windowManager != null && (windowManager.getDefaultDisplay().getHeight() - bottom) > 150) {
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popmenu_dialog_reverse));
                showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, bottom + 100);
            } else {
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popmenu_dialog));
                showAtLocation(anchor, Gravity.CENTER, 0, 0);
            }
        }
    }

    private class IndexClickListener implements View.OnClickListener {
        private final int index;

        IndexClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Passes null as the parent AdapterView and 0 as the row id, so listeners can rely
                // only on the view and the position.
                itemClickListener.onItemClick(null, v, index, 0);
            }
        }
    }
}
