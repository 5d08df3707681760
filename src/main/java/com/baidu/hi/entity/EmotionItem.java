package com.baidu.hi.entity;

/**
 * 表情实体。
 *
 */
public class EmotionItem {
    public int id;
    public String name;
    public int position;
    public String[] names;
    public String iconName;
    public int[] resIds;
    public String[] tags;
    public boolean isEmoji = false;

    public boolean isVisible = true;

    //是否cface表情
    public boolean isCface = false;
    //是否动态获取url
    public boolean isRemote = false;
    //是否显示为“new”
    public boolean isNew = false;
    //是否是动画表情
    public boolean isGif = false;

    /* ---- the expression panel's page of this group ---- */
    public boolean enabled = true;
    public boolean selected;
    public boolean deletable = true;
    /** The group's content is not shown (no pages, no indicator). */
    public boolean contentHidden;
    /** Group 0 keeps one cell a page for the delete key while the indicator shows. */
    public boolean indicatorVisible;
    public boolean isBemoji;
    public boolean isCustomFace;
    public String[] emotionKeys;
    public int[] emotionIcons;
    /** Asset folder of the emotion files, e.g. "bemoji/". */
    public String assetPath;
    public String[] emotionFiles;

    /**
     * names, resIds, tags and position are not included in this text.
     */
    @Override
    public String toString() {
        String info = "id: " + id + " name: " + name + " isEmoj: " + isEmoji + " isCface: "
                + isCface + " isRemote: " + isRemote + " isGif: " + isGif;
        return info;
    }
}
