/*
 * Works out pixel sizes for the chat menu from dimension resources and the screen width, using one
 * lazily created instance tied to the application context. Item size and upper height are read
 * once and cached in fields, with -1 meaning not read yet. The column value is recomputed on every
 * call with a positive count, and getItemPosition combines it with the cached item size.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

public class ChatMenuHelper {
    @SuppressLint("StaticFieldLeak")
    private static ChatMenuHelper instance = null;

    private int menuColumns = 0; //每个按钮的宽度

    private int itemSize = -1; //item大小，包括间隔线
    private int upperHeight = -1; //上方View高度

    private final Context context;

    public static synchronized ChatMenuHelper getInstance() {
        if(instance == null) {
            instance = new ChatMenuHelper();
        }
        return instance;
    }

    private ChatMenuHelper() {
        context = HiApplication.context;
    }

    private int computeMenuColumns(int menuCount) {
        if(menuCount > 0) {
            Resources resources = context.getResources();
            int screenWidth = resources.getDisplayMetrics().widthPixels;
            float xSpacing = resources.getDimension(R.dimen.chat_menu_height);
            float dividerWidth = resources.getDimension(R.dimen.chat_menu_divider_width);
            // A non-positive menuCount skips this and returns the last value computed, which is 0
            // before any positive call. Example: width 1080, spacing 120 and divider 2 give (958 /
            // 4), truncated to 239, minus 1, so 238.
            menuColumns = (int) ((screenWidth - xSpacing - dividerWidth) / menuCount) - 1;
        }
        return menuColumns;
    }

    public int getMenuColumns(int menuCount) {
        return computeMenuColumns(menuCount);
    }

    private int getItemSize() {
        if(itemSize < 0) {
            itemSize = (int)(context.getResources().getDimension(R.dimen.chat_menu_height)
                    + context.getResources().getDimension(R.dimen.chat_menu_divider_width));
        }
        return itemSize;
    }

    public int getUpperHeight() {
        if(upperHeight < 0) {
            upperHeight = (int) context.getResources().getDimension(R.dimen.chat_menu_upper_height);
        }
        return upperHeight;
    }

    public int getItemPosition(int row, int menuCount) {
        // Row 1 yields just the item size. Each further row adds one column value, so with item
        // size 122 and 238 per column, row 3 gives 122 + 476 = 598.
        return getItemSize() + computeMenuColumns(menuCount) * (row - 1);
    }
}
