/*
 * Shows one page of expression items in a grid and forwards clicks, long clicks and finger lifts
 * to a listener kept in a static field shared by all instances. addExpressions builds the page's
 * items from an EmotionItem group, taking custom faces and remote packs from ExpressCache and
 * building built-in ones from the group's key, icon and file arrays, then appends them to the list
 * the adapter was created with. The constructor order matters: initParam creates that list before
 * initView hands it to the ExpressAdapter.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ExpressAdapter;
import com.baidu.hi.entity.EmotionItem;
import com.baidu.hi.entity.ExpressItem;
import com.baidu.hi.listener.ExpressClickListener;
import com.baidu.hi.logic.ExpressCache;

import java.util.ArrayList;
import java.util.List;

public class ExpressGridView extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Static, so setBaseExpressListener affects every grid and the last listener set is the one
     * called.
     */
    private static ExpressClickListener expressListener;
    private ExpressAdapter expressAdapter;
    private List<ExpressItem> list;
    private final Context context;

    public ExpressGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.expressAdapter = null;
        this.context = context;
        initParam(context);
        initView(context);
        initListener();
    }

    public ExpressAdapter getExpressAdapter() {
        return expressAdapter;
    }

    private void initView(Context context) {
        expressAdapter = new ExpressAdapter(context, list);
        setAdapter(expressAdapter);
    }

    private GestureDetector gestureDetector;

    private void initParam(Context context) {
        list = new ArrayList<>();
        // onDown returns true so the detector follows each gesture; onLongPress does nothing, and
        // item long presses are handled in onItemLongClick.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
    }

    private void initListener() {
        setOnItemClickListener(this);
        setOnItemSelectedListener(this);
        setOnItemLongClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Skips positions not covered by the adapter's items.
        if (expressListener != null && expressAdapter.items.size() > position) {
            expressListener.onExpressClickListener(expressAdapter.items.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (expressListener != null && expressAdapter.items.size() > position) {
            expressListener.onExpressLongClickListener(parent, view, expressAdapter.items.get(position));
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    public static void setBaseExpressListener(ExpressClickListener expressListener) {
        ExpressGridView.expressListener = expressListener;
    }

    public static ExpressClickListener getCallBackClick() {
        return ExpressGridView.expressListener;
    }

    /**
     * Builds items for indexes from start (inclusive) to end (exclusive) and appends them to the
     * shared list without notifying the adapter. start > end adds nothing, while start == end
     * still adds the delete key for an emoji group with indicatorVisible set.
     */
    public void addExpressions(int start, int end, EmotionItem expressGroup) {
        if (start > end) {
            return;
        }
        List<ExpressItem> itemList = new ArrayList<>();
        // arrayLen bounds the indexes that map to real entries: the custom-face cache size, the
        // remote group's key count or cached item count (0 when nothing is cached), or the
        // built-in key count.
        int arrayLen = 0;
        if (expressGroup.isCustomFace) {
            arrayLen = ExpressCache.customFaces.size();
        } else if (expressGroup.isRemote) {
            if (expressGroup.emotionKeys != null) {
                arrayLen = expressGroup.emotionKeys.length;
            } else {
                arrayLen = ExpressCache.groupItems.get(expressGroup.id) == null ? 0 : ExpressCache.groupItems.get(expressGroup.id).size();
            }
        }else {
            arrayLen = expressGroup.emotionKeys.length;
        }
        // Indexes at or past arrayLen add nothing, so the last page can be shorter; e.g. an emoji
        // group of 25 keys with start 20 and end 40 gives 5 items plus the delete key.
        for (int i = start; i < end; i++) {
            ExpressItem expressItem;
            // For custom faces index 0 is always the add button, so the cached face at index 0 is
            // not placed on the page.
            if (expressGroup.isCustomFace && i == 0) {
                // 添加自定义表情的按钮
                expressItem = new ExpressItem();
                expressItem.isCface = true;
                expressItem.displayType = 3;
                expressItem.drawableId = R.drawable.expression_add_cface_selector;
                itemList.add(expressItem);
            } else if (i < arrayLen) {
                if (expressGroup.isRemote || expressGroup.isCustomFace) {
                    if (expressGroup.isCustomFace) {
                        expressItem = ExpressCache.customFaces.get(i);
                    } else if (expressGroup.isRemote) {
                        List<ExpressItem> expressItemList = ExpressCache.groupItems.get(expressGroup.id);
                        expressItem = expressItemList == null ? new ExpressItem() : expressItemList.get(i);
                    } else {
                        expressItem = new ExpressItem();
                    }
                    if (expressItem != null) {
                        // The flags and package id are set on the item object taken from the cache
                        // list.
                        if (expressGroup.isRemote) {
                            expressItem.isCached = true;
                        }
                        if (expressGroup.isCustomFace) {
                            expressItem.isCface = true;
                        }
                        expressItem.setPackageId(expressGroup.id);
                    }
                }  else {
                    expressItem = new ExpressItem();
                    expressItem.code = expressGroup.emotionKeys[i];
                    expressItem.drawableId = expressGroup.emotionIcons[i];
                    // Drawables are looked up in ExpressCache.drawableCache by resource id, and on
                    // a miss loaded from resources and stored there, so later pages and grids
                    // reuse them.
                    Drawable drawable = ExpressCache.drawableCache.get(expressItem.drawableId);
                    if (drawable != null) {
                        expressItem.drawable = drawable;
                    } else {
                        drawable = context.getResources().getDrawable(expressItem.drawableId);
                        if (drawable != null) {
                            expressItem.drawable = drawable;
                            ExpressCache.drawableCache.put(expressItem.drawableId, drawable);
                        }
                    }
                    if (expressGroup.isEmoji || expressGroup.isBemoji) {
                        expressItem.hasCode = true;
                    }
                    if (expressGroup.isBemoji) {
                        expressItem.hasPath = true;
                        // The path is assetPath joined directly with the file name, so assetPath
                        // must end with any separator it needs.
                        expressItem.path = expressGroup.assetPath + expressGroup.emotionFiles[i];
                    }
                }
                itemList.add(expressItem);
            }
        }
        // The delete key is added after the page's items, so it takes the last filled cell.
        if ((expressGroup.isEmoji || expressGroup.isBemoji) && expressGroup.indicatorVisible) {
            // 删除键
            ExpressItem expressItem = new ExpressItem();
            expressItem.displayType = 1;
            expressItem.drawableId = R.drawable.expression_delete_normal;
            itemList.add(expressItem);
        }
        list.addAll(itemList);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Each event goes to the gesture detector first; its return value is not used and the
        // GridView still handles the event.
        gestureDetector.onTouchEvent(e);
        switch (e.getAction()) {
            // Both up and cancel notify the listener, so it hears the end of a press even when the
            // touch is cancelled.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (expressListener != null) {
                    expressListener.onExpressUpListener();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }
}
