/*
 * Defines a showcase target shown as a dialog, carrying an id, a title and a body text built by
 * joining the given content lines. Its equals and hashCode combine these fields with every
 * base-class field, including the shown count, so a target that has been shown more times no
 * longer matches its earlier copy.
 */
package com.baidu.hi.widget.showcase.target;

/**
 * 弹窗形式的提示
 */
public class DialogTarget extends ShowcaseTarget {

    private int mId;

    private String mTitle;

    private String mContent;

    /**
     * Null or empty content leaves mContent null. Otherwise the lines are joined with "\n" and no
     * trailing break, so {"a", "b"} becomes "a\nb".
     */
    public DialogTarget(Class<?> targetClass, String key, int id, String title, String[] content, int count, int maxCount, long startTime, long endTime) {
        super(targetClass, key, count, maxCount, startTime, endTime);
        mId = id;
        mTitle = title;
        if (content != null && content.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < content.length; i++) {
                builder.append(content[i]);
                if (i < content.length - 1) {
                    builder.append("\n");
                }
            }
            mContent = builder.toString();
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DialogTarget target = (DialogTarget) o;

        if (count != target.count) return false;
        if (maxCount != target.maxCount) return false;
        if (mId != target.mId) return false;
        if (!targetClass.equals(target.targetClass)) return false;
        if (!key.equals(target.key)) return false;
        if (startTime != target.startTime) return false;
        if (endTime != target.endTime) return false;
        // The title is dereferenced here, so equality needs a non-null title on this object.
        if (!mTitle.equals(target.mTitle)) return false;
        return mContent != null ? mContent.equals(target.mContent) : target.mContent == null;
    }

    @Override
    public int hashCode() {
        // String concatenation turns a null title or content into the text "null" rather than
        // failing.
        int result = (mTitle + mContent).hashCode();
        result = 31 * (result + mId) + targetClass.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + count;
        result = 31 * result + maxCount;
        // The compound assignment narrows the long difference to int; a start of 1000 and an end
        // of 5000 subtract 4000 from the result.
        result += (startTime - endTime);
        return result;
    }
}
