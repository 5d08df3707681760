/*
 * Shows one ViewPager page per emotion group and rebuilds each page's content every time that page
 * is instantiated. The page views come from the caller's list, and the group data comes from the
 * ExpressionLogic emotion items at the same position, so the two lists must line up index for
 * index. For each group, setupPage fills the page's scroll layout with one grid view per sub-page,
 * sized from the vertical spacing. Unless the item's content is hidden, an indicator is then added
 * and kept in step with the scroll layout in both directions. Since getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged rebuilds every page, and that is how the setters take
 * effect.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.hi.R;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.entity.EmotionItem;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.EmotionIndicator;
import com.baidu.hi.widget.ExpressGridView;
import com.baidu.hi.widget.ExpressScrollLayout;

import java.util.List;

public class ExpressionPagerAdapter extends PagerAdapter {
    private final List<View> list;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private int verticalSpacing;

    private boolean indicatorVisible = true;

    private boolean expressEnabled = true;

    public ExpressionPagerAdapter(List<View> list, Context context) {
        this.list = list;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置间距
     */
    public void setVerticalSpacing(int vSpacingDP) {
        // A value of zero is ignored, so this setter can never reset the spacing back to the
        // default layout. Only a real change triggers a rebuild.
        if (verticalSpacing != vSpacingDP && vSpacingDP != 0) {
            verticalSpacing = vSpacingDP;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置指示器是否显示
     */
    public void setIndicatorVisible(boolean indicatorVisible) {
        // Does not notify, so the new value is used only when pages are next built. For group 0 it
        // switches between 17 and 18 emoji per sub-page.
        this.indicatorVisible = indicatorVisible;
    }

    /**
     * Whether the expression grids take touches; applies to the pages built next, e.g. after
     * notifyDataSetChanged.
     */
    public void setExpressEnabled(boolean expressEnabled) {
        this.expressEnabled = expressEnabled;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the list's view rather than the passed object; the two are the same because
        // instantiateItem returns list.get(position).
        container.removeView(list.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Makes the ViewPager destroy and recreate every page on notifyDataSetChanged, instead of
        // keeping the old views.
        return POSITION_NONE;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(list.get(position));
        final ExpressScrollLayout scrollLayout = (ExpressScrollLayout) list.get(position).findViewById(R.id.express_scroll_views);
        // The page view is reused across instantiations, so old grids must be cleared first or the
        // sub-pages would be added twice.
        scrollLayout.removeAllViews();
        final EmotionItem item = ExpressionLogic.getInstance().getEmotionItems().get(position);
        setupPage(scrollLayout, position, item);

        if (!item.contentHidden) {
            FrameLayout selectLayout = (FrameLayout) list.get(position).findViewById(R.id.express_select_layout);
            selectLayout.removeAllViews();

            // The indicator's page count is read after setupPage has added the grids, so this step
            // must follow it.
            final EmotionIndicator indicator = new EmotionIndicator(mContext, scrollLayout.getChildCount());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            indicator.setEmotionIndicatorChangeListener(new EmotionIndicator.OnIndicatorSelectedListener() {
                @Override
                public void onPageSelected(int groupIndex, int pageIndex) {
                    // A tap on an indicator scrolls the layout to that sub-page over 400 ms. The
                    // scroll layout's page listener below handles the reverse direction.
                    scrollLayout.snapToScreen(pageIndex, 400);
                }
            });
            selectLayout.addView(indicator, lp);
            scrollLayout.setPageListener(new ExpressScrollLayout.ExpressPageListener() {
                @Override
                public void onPageChanged(int page) {
                    indicator.setSelected(page);
                }
            });
        }

        return list.get(position);
    }

    /**
     * 为一组表情创建分页
     */
    private void setupPage(ExpressScrollLayout scrollLayout, int groupPosition, EmotionItem item) {
        int emoCountPerPage = 0;
        int totalPageCount = 0;
        switch (groupPosition) {
            case 0:
                // One slot fewer is used when the indicator shows. For example, 100 keys at 17 per
                // page gives ceil(5.88) = 6 sub-pages, with 15 on the last one.
                emoCountPerPage = indicatorVisible ? 17 :18;
                item.emotionKeys = EmojiTable.EMOJI_KEYS;
                item.indicatorVisible = indicatorVisible;
                item.emotionIcons = EmojiTable.EMOJI_ICONS;
                totalPageCount = (int) Math.ceil(EmojiTable.EMOJI_KEYS.length / (double) emoCountPerPage);
                item.isEmoji = true;
                break;
            case 1:
                emoCountPerPage = 18;
                item.emotionKeys = EmojiTable.BEMOJI_STATIC_KEYS;
                item.emotionIcons = EmojiTable.BEMOJI_STATIC_ICONS;
                totalPageCount = (int) Math.ceil(EmojiTable.BEMOJI_STATIC_KEYS.length / (double) emoCountPerPage);
                item.isBemoji = true;
                item.assetPath = "bemoji/";
                item.emotionFiles = EmojiTable.BEMOJI_STATIC_FILES;
                break;
            case 2:
                emoCountPerPage = 18;
                item.emotionKeys =   EmojiTable.BEMOJI_DYNAMIC_KEYS;
                item.emotionIcons = EmojiTable.BEMOJI_DYNAMIC_ICONS;
                totalPageCount = (int) Math.ceil(EmojiTable.BEMOJI_DYNAMIC_KEYS.length / (double) emoCountPerPage);
                item.isBemoji = true;
                item.assetPath = "bemoji/";
                item.emotionFiles = EmojiTable.BEMOJI_DYNAMIC_FILES;
                break;
            case 3:
                emoCountPerPage = 8;
                // With no custom emotions this gives 0 sub-pages, and the scroll layout stays
                // empty.
                totalPageCount = (int) Math.ceil(ExpressionLogic.customEmotions.size() / (double) emoCountPerPage);
                item.isCustomFace = true;
                break;
            default:
                // Non-remote groups, and remote groups with hidden content, keep totalPageCount at
                // 0 and get no grids.
                if(item.isRemote && !item.contentHidden){
                    emoCountPerPage = 8;
                    // A package id with no entry in packageEmotions yields 0 sub-pages instead of
                    // failing on null.
                    totalPageCount = ExpressionLogic.packageEmotions.get(item.id) == null ? 0 : (int) Math.ceil(ExpressionLogic.packageEmotions.get(item.id).size() / (double) emoCountPerPage);
                }
                break;
        }

        for(int i=0; i <totalPageCount; i++){
            // The remote flag is checked before the custom-face flag; any other group uses the
            // standard grid layout.
            int resid = item.isRemote ? R.layout.chat_express_gridview_for_remote :  item.isCustomFace ? R.layout.chat_express_gridview_for_cface : R.layout.chat_express_gridview;
            ExpressGridView expLayout = (ExpressGridView) mInflater.inflate(resid, null);
            expLayout.setEnabled(expressEnabled);

            // A spacing of 0 means the grid keeps its layout's default item height and padding.
            if (verticalSpacing != 0) {
                if (groupPosition == 0 || groupPosition == 1 || groupPosition == 2) {
                    // emotion item height
                    int cellWidth = CommonUtils.getScreenWidth(mContext) / 6;
                    int cellHeight = (verticalSpacing - CommonUtils.dpToPx(84.0F)) / 3;
                    int emotionHeight = Math.min(cellWidth, cellHeight);
                    LogUtil.D("ExpressionPageAdapter", "----vertical--" + emotionHeight);
                    expLayout.getExpressAdapter().setItemHeight(emotionHeight);

                    // Continuing that example, 900 - 252 - 540 = 108 px of leftover space is split
                    // as 54 px above and 54 px below the grid.
                    int padding = verticalSpacing - CommonUtils.dpToPx(84.0F) - emotionHeight * 3;
                    int padding2 = padding / 2;
                    expLayout.setPadding(0, padding2, 0, padding2);
                } else {
                    // row spacing, also used as vertical padding
                    int itemHeight = (verticalSpacing - CommonUtils.dpToPx(64.0F) - CommonUtils.dpToPx(65.0F) * 2) / 3;
                    expLayout.setPadding(0, itemHeight, 0, itemHeight);
                    expLayout.setVerticalSpacing(itemHeight);
                }
            }

            // Each sub-page gets the half-open range [i*n, (i+1)*n). On the last sub-page the end
            // index can be past the item count.
            expLayout.addExpressions(i*emoCountPerPage, (i+1)*emoCountPerPage, item);
            scrollLayout.addView(expLayout);
        }
        // Makes each rebuilt page start on its first sub-page.
        scrollLayout.setCurScreen(0);
    }

}
