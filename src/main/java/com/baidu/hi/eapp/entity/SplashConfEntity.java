/*
 * Holds one splash configuration entry with all fields public, and answers timing and display
 * questions about it against a caller-given now. The time window comes from starttime and endtime,
 * the once-a-day rule from category.trigger together with showAt, and the skip button from
 * category.skip and duration.
 */
package com.baidu.hi.eapp.entity;

import com.baidu.hi.BaseEntity;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

public class SplashConfEntity extends BaseEntity {

    public long starttime;
    public long endtime;
    public long updatetime;
    public String desc;
    public String pageurl;
    public int type;
    public String resourceurl;
    public int preview;
    public Category category;
    public String linkurl;
    public String filepath;
    public String suffix;
    public String md5;
    public long downloadTime;

    public long showAt;     // 展示的时间
    public boolean containsAudio; // 视频是否有声音

    @Override
    public String toString() {
        return "SplashConfEntity{" +
                "starttime=" + starttime +
                ", endtime=" + endtime +
                ", updatetime=" + updatetime +
                ", desc='" + desc + '\'' +
                ", pageurl='" + pageurl + '\'' +
                ", type=" + type +
                ", resourceurl='" + resourceurl + '\'' +
                ", preview=" + preview +
                ", category=" + category +
                ", linkurl='" + linkurl + '\'' +
                ", filepath='" + filepath + '\'' +
                ", suffix='" + suffix + '\'' +
                ", md5='" + md5 + '\'' +
                ", downloadTime=" + downloadTime +
                ", showAt=" + showAt +
                ", containsAudio=" + containsAudio +
                '}';
    }

    /**
     * Needs a category with skip equal to 1 and a positive duration; skip 1 with duration 0 hides
     * it.
     */
    public boolean isShowSkipButton() {
        return category != null && category.skip == 1 && category.duration > 0;
    }

    public String getResourceSuffix() {
        return suffix;
    }

    public static Category createCategory(int skip, int duration, int trigger) {
        Category category = new Category();
        category.skip = skip;
        category.duration = duration;
        category.trigger = trigger;
        return category;
    }

    /**
     * True unless category.trigger is 1 and ShowcaseDateUtils.isSameDay reports showAt and now on
     * the same day; a null category always gives true.
     */
    public boolean isTrigger(long now) {
        return (category == null) || (category.trigger != 1) ||
                (!ShowcaseDateUtils.isSameDay(showAt, now));
    }

    /**
     * The suffix is compared ignoring case, so MP4 or Gif also count; a null suffix gives false.
     */
    public boolean isBigFile() {
        return ("mp4".equalsIgnoreCase(suffix) || "gif".equalsIgnoreCase(suffix));
    }

    /**
     * Half-open window: now equal to starttime counts, but now equal to endtime does not.
     */
    public boolean isShowTime(long now) {
        return now >= starttime && now < endtime;
    }

    /**
     * Strictly after endtime, so at now == endtime both isShowTime and isTimeOver are false.
     */
    public boolean isTimeOver(long now) {
        return now > endtime;
    }

    public boolean isPreviewNow() {
        return preview == 1;
    }

    public static class Category extends BaseEntity {
        public int skip;
        public int duration;
        public int trigger;
    }
}
