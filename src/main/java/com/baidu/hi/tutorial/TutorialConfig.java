/*
 * Holds tutorial configuration parsed from a JSON response: an error code, an md5, a timestamp and
 * an array of tutorial points. Each point has a display window, frequency values, flags and a
 * resource with a title, texts and picture URLs. parse fills every field through fastjson,
 * non-public ones included. setCurrentCount then updates the locally tracked count of one point.
 * Equality covers every field, the local count included, so comparing two configs also detects
 * changed counts.
 */
package com.baidu.hi.tutorial;

import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.baidu.hi.utils.ObjectUtils;

import java.util.Arrays;

/**
 * 新手引导数据
 * <p>
 * *        "code": 0,
 * *        "md5": "",
 * *        "timestamp": 0,
 * *        "tutorials": []
 */

public class TutorialConfig {
    /**
     * 错误码
     */
    private int code;
    private String md5;
    private TutorialPoint[] tutorials;
    private long timestamp;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public TutorialPoint[] getTutorials() {
        return tutorials;
    }

    public void setTutorials(TutorialPoint[] tutorials) {
        this.tutorials = tutorials;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * fastjson returns null for a null or empty response, hence the Nullable result.
     */
    @Nullable
    public static TutorialConfig parse(String response) {
        // The points keep their fields without setters, so fields are filled directly.
        return JSON.parseObject(response, TutorialConfig.class, Feature.SupportNonPublicField);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TutorialConfig that = (TutorialConfig) o;

        // Arrays.equals compares points pairwise through TutorialPoint.equals, so both order and
        // length matter.
        return code == that.code
                && timestamp == that.timestamp
                && ObjectUtils.equals(md5, that.md5)
                && Arrays.equals(tutorials, that.tutorials);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the array hashed by content.
        int result = ObjectUtils.hash(code, md5, timestamp);
        result = 31 * result + Arrays.hashCode(tutorials);
        return result;
    }

    /**
     * Updates only the first point whose buryId equals the given id; with no points or no match,
     * nothing changes. The id is matched against buryId, not against the point's uniqueId field.
     */
    public void setCurrentCount(String uniqueId, int currentCount) {
        if (tutorials != null && tutorials.length > 0) {
            for (TutorialPoint tutorial : tutorials) {
                if (tutorial.buryId.equals(uniqueId)) {
                    tutorial.currentFrequency = currentCount;
                    break;
                }
            }
        }
    }

    /**
     * One guide entry. parse fills it by field access; only currentFrequency and disabled have
     * setters.
     */
    public static class TutorialPoint {
        private long timestamp;
        /**
         * Package-private, so setCurrentCount matches on it directly.
         */
        String buryId;
        private long startTime;
        private long endTime;
        private int frequency;
        // 本地记录
        int currentFrequency;
        private int type;
        private int needResource;
        private boolean disabled;

        private TutorialResource resource;

        public String getBuryId() {
            return buryId;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getFrequency() {
            return frequency;
        }

        public int getCurrentFrequency() {
            return currentFrequency;
        }

        public void setCurrentFrequency(int currentFrequency) {
            this.currentFrequency = currentFrequency;
        }

        public int getType() {
            return type;
        }

        public int getNeedResource() {
            return needResource;
        }

        public TutorialResource getResource() {
            return resource;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        /**
         * Declared after the accessors, but still filled by parse and included in equals, hashCode
         * and toString.
         */
        private String uniqueId;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TutorialPoint point = (TutorialPoint) o;

            // Includes currentFrequency, so after setCurrentCount changes it, a point no longer
            // equals a freshly parsed copy of itself.
            return timestamp == point.timestamp
                    && startTime == point.startTime
                    && endTime == point.endTime
                    && frequency == point.frequency
                    && currentFrequency == point.currentFrequency
                    && type == point.type
                    && needResource == point.needResource
                    && disabled == point.disabled
                    && ObjectUtils.equals(uniqueId, point.uniqueId)
                    && ObjectUtils.equals(buryId, point.buryId)
                    && ObjectUtils.equals(resource, point.resource);

        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(uniqueId, timestamp, buryId, startTime, endTime, frequency, currentFrequency, type, needResource, resource, disabled);
        }

        @Override
        public String toString() {
            return "Point{" +
                    "bury_id='" + buryId + '\'' +
                    ", start_time=" + startTime +
                    ", end_time=" + endTime +
                    ", frequency=" + frequency +
                    ", frequency_current=" + currentFrequency +
                    ", type=" + type +
                    ", need_resource=" + needResource +
                    ", resource=" + resource +
                    ", unique_id=" + uniqueId +
                    ", timestamp=" + timestamp +
                    ", disable=" + disabled +
                    '}';
        }

        /**
         * Compares the bounds with System.currentTimeMillis, so they are epoch milliseconds. With
         * start 1000, end 2000 and now 2500, the result is true.
         */
        public boolean isOutsideWindow() {
            return startTime > System.currentTimeMillis() || endTime < System.currentTimeMillis();
        }

        /**
         * Checks only the end bound: a point that has not started yet is outside the window but
         * not expired.
         */
        public boolean isExpired() {
            return endTime < System.currentTimeMillis();
        }
    }


    /**
     * Display content of a point: a title, text lines and picture URLs, with getters only.
     */
    public static class TutorialResource {
        private String title;
        private String[] texts;
        private String[] picUrls;

        public String getTitle() {
            return title;
        }

        public String[] getTexts() {
            return texts;
        }

        public String[] getPicUrls() {
            return picUrls;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TutorialResource that = (TutorialResource) o;

            return ObjectUtils.equals(title, that.title)
                    && Arrays.equals(texts, that.texts)
                    && Arrays.equals(picUrls, that.picUrls);

        }

        @Override
        public int hashCode() {
            // Hashes the arrays by content to match Arrays.equals in equals.
            int result = ObjectUtils.hash(title);
            result = 31 * result + Arrays.hashCode(texts);
            result = 31 * result + Arrays.hashCode(picUrls);
            return result;
        }

        @Override
        public String toString() {
            return "TutorialRes{" +
                    "title='" + title + '\'' +
                    ", texts=" + Arrays.toString(texts) +
                    ", pic_urls=" + Arrays.toString(picUrls) +
                    '}';
        }
    }
}
