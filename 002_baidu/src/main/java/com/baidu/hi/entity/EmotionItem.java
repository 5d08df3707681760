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
