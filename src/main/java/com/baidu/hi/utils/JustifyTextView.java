package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * TextView that lays out its own content from setMText. Each code point and each ImageSpan is one
 * part, and parts wrap greedily by measured width; when useDefault is set, plain TextView
 * measuring and drawing take over.
 */
@SuppressLint("AppCompatCustomView")
public class JustifyTextView extends TextView {
    final private Paint paint = new Paint();

    private CharSequence text;

    private int textColor = Color.BLACK;

    final private int maxLines = 2;
    private int singleLineWidth = -1;
    private float maxLineWidth = -1;

    private int minHeight;
    private int maxWidth;

    //测量测出来的,包含imageSpan,emoji等特殊字符
    final private ArrayList<Object> contentParts = new ArrayList<Object>();

    private Context context;
    private DisplayMetrics displayMetrics;
    private float lineGap;

    private boolean useDefault = false;

    public JustifyTextView(Context context) {
        super(context);
        this.context = context;
        paint.setAntiAlias(true);
        // Defaults: a 2dp gap above, between and below lines, and a 30dp floor on measured height.
        lineGap = dip2px(context, 2);
        minHeight = dip2px(context, 30);
        displayMetrics = new DisplayMetrics();
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint.setAntiAlias(true);
        lineGap = dip2px(context, 2);
        minHeight = dip2px(context, 30);
        displayMetrics = new DisplayMetrics();
    }

    /**
     * Kept so onMeasure can clamp the width it takes from the spec.
     */
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidth = maxWidth;
    }

    public void setMinHeight(int minHeight) {
        super.setMinHeight(minHeight);
        this.minHeight = minHeight;
    }

    /**
     * Width comes from the spec, capped by maxWidth, then shrunk to the widest laid-out line.
     * Height is the laid-out height unless the spec is EXACTLY; padding is added to the laid-out
     * height and the result is never below minHeight.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useDefault) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
                displayMetrics.setTo(getResources().getDisplayMetrics());
                width = displayMetrics.widthPixels;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            default:
                width = 0;
        }
        if (maxWidth > 0) {
            width = Math.min(width, maxWidth);
        }
        // measureText in layoutText depends on this size, so it must be set before layout.
        paint.setTextSize(getTextSize());
        paint.setColor(textColor);
        height = layoutText(width);

        int left = getCompoundPaddingLeft();
        int right = getCompoundPaddingRight();
        width = Math.min(width, left + (int) maxLineWidth + right);
        if (singleLineWidth > -1) {
            // singleLineWidth already includes both paddings.
            width = singleLineWidth;
        }
        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            default:
                height = 0;
        }

        int top = getCompoundPaddingTop();
        int bottom = getCompoundPaddingBottom();
        if (heightMode != MeasureSpec.EXACTLY) {
            height += top + bottom;
        }
        setMeasuredDimension(width, Math.max(height, minHeight));
    }

    protected void onDraw(Canvas canvas) {
        if (useDefault) {
            super.onDraw(canvas);
            return;
        }

        int left = getCompoundPaddingLeft();
        int top = getCompoundPaddingTop();

        int extraTop = 0;
        float y = top + extraTop;
        y += lineGap;
        if (singleLineWidth != -1) {
            // Centres a single line vertically. Example: measured height 60 and line height 20
            // give a top at 20.
            y = getMeasuredHeight() / 2 - (lines.size() > 0 ? lines.get(0).height / 2 : 0);
        }

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            TextLine line = lines.get(lineIndex);

            float x = left;
            for (int i = 0; i < line.parts.size(); i++) {
                Object o = line.parts.get(i);
                int measureWidth = line.widths.get(i);
                if (o instanceof String) {
                    // The baseline sits at the bottom of the line box.
                    canvas.drawText((String) o, x, y + line.height, paint);
                    x += measureWidth;
                } else if (o instanceof ImageSpan) {
                    ImageSpan span = (ImageSpan) o;
                    Drawable mDrawable = span.getDrawable();
                    // The image is stretched to its measured width and the full line height.
                    mDrawable.setBounds((int) x, (int) y, (int) (x + measureWidth), (int) (y + line.height));
                    mDrawable.draw(canvas);
                    x += measureWidth;
                } 
            }

            y += line.height + lineGap;
        }
    }

    //记录每行包含什么文字和表情，记录这些文字和表情的宽度和高度
    class TextLine {
        final ArrayList<Object> parts = new ArrayList<Object>();
        final ArrayList<Integer> widths = new ArrayList<Integer>();
        int height;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("");
            sb.append("height:");
            sb.append(height);
            sb.append("   ");
            for (int i = 0; i < parts.size(); i++) {
                sb.append(parts.get(i));
                sb.append(":");
                sb.append(widths.get(i));
            }

            return sb.toString();
        }
    }


    //记录lines，减少调用onmeasure造成的重复计算
    private static final HashMap<String, SoftReference<MeasureCache>> sCache = new HashMap<String, SoftReference<MeasureCache>>();
    private static int sCacheSerial = 0;

    class MeasureCache {
        ArrayList<TextLine> lines;
        float textSize;
        float maxLineWidth;
        int height;
        int width;
        int singleLineWidth;
        int serial;
    }

    private ArrayList<TextLine> lines = new ArrayList<TextLine>();
    /**
     * Takes the width including padding and returns content height with gaps. Example: two lines,
     * text size 30, gap 4: 4, then 4+30+4=38 on wrap, then 38+4+30=72.
     */
    private int layoutText(int textWidth) {
        String key = cacheKey();
        int height = loadCachedHeight(key, textWidth);
        if (height > 0) {
            return height;
        }

        float textSize = getTextSize();
        // Tracks the tallest part of the current line, starting at the text size.
        float maxdashWidth = textSize;
        height = (int) lineGap;
        TextLine line;

        int left = getCompoundPaddingLeft();
        int right = getCompoundPaddingRight();
        textWidth = textWidth - left - right;
        float allWidth = 0;
        singleLineWidth = -1;
        maxLineWidth = -1;
        lines.clear();
        line = new TextLine();

        int partIndex = 0;
        float w = 0;
        float h = 0;
        for (; partIndex < contentParts.size(); partIndex++) {
            Object contentPart = contentParts.get(partIndex);
            if (contentPart instanceof String) {
                w = paint.measureText((String) contentPart);
                h = textSize;
            } else if (contentPart instanceof ImageSpan) {
                ImageSpan span = (ImageSpan) contentPart;
                Drawable mDrawable = span.getDrawable();
                Rect rect = mDrawable.getBounds();
                w = rect.right - rect.left;
                h = rect.bottom - rect.top;
                if (h > maxdashWidth) {
                    maxdashWidth = h;
                }
            }

            // A part that no longer fits the remaining width starts a new line.
            if ((textWidth - allWidth) < w) { //换行
                lines.add(line);
                if (allWidth > maxLineWidth) {
                    maxLineWidth = allWidth;
                }
                allWidth = 0;
                height += line.height + lineGap;
                line = new TextLine();
                // The new line's height starts from the part that caused the wrap, and never
                // below the text size.
                maxdashWidth = Math.max(textSize, h);
            }

            allWidth += w;

            // Adjacent text parts merge into one run so each run is drawn with one drawText;
            // widths are summed and truncated to int.
            if (contentPart instanceof String && line.parts.size() > 0 && (line.parts.get(line.parts.size() - 1) instanceof String)) {
                int index = line.parts.size() - 1;
                String preText = (String) line.parts.get(index);
                preText = preText + contentPart;
                w += line.widths.get(index);
                line.parts.set(index, preText);
                line.widths.set(index, (int) w);
                line.height = (int) maxdashWidth;
            } else {
                line.parts.add(contentPart);
                line.widths.add((int) w);
                line.height = (int) maxdashWidth;
            }
        }
        if (line.parts.size() > 0) {
            lines.add(line);
            if (allWidth > maxLineWidth) {
                maxLineWidth = allWidth;
            }
            height += lineGap + maxdashWidth;
        }

        // Zero or one line: width is the content plus padding, and height is gap, tallest part,
        // gap. Example: size 30, gap 4 gives 38.
        if (lines.size() <= 1) {
            singleLineWidth = (int) allWidth + left + right;
            height = (int) (lineGap + maxdashWidth + lineGap);
        }
        cacheLayout(key, textWidth, height);
        return height;
    }

    private int loadCachedHeight(String t, int textWidth) {
        SoftReference<MeasureCache> cache = sCache.get(t);
        MeasureCache measureCache = cache == null ? null : cache.get();
        if (measureCache != null && measureCache.textSize == getTextSize() && textWidth == measureCache.width) {
            maxLineWidth = measureCache.maxLineWidth;
            // The clone is shallow, so TextLine objects are shared with the cache entry.
            lines = (ArrayList<TextLine>) measureCache.lines.clone();
            singleLineWidth = measureCache.singleLineWidth;
            return measureCache.height;
        }
        return -1;
    }

    private void cacheLayout(String key, int textWidth, int height) {
        MeasureCache measureCache = new MeasureCache();
        measureCache.lines = (ArrayList<TextLine>) lines.clone();
        measureCache.textSize = getTextSize();
        measureCache.maxLineWidth = maxLineWidth;
        measureCache.singleLineWidth = singleLineWidth;
        measureCache.height = height;
        measureCache.width = textWidth;
        measureCache.serial = ++sCacheSerial;

        SoftReference<MeasureCache> cache = new SoftReference<MeasureCache>(measureCache);
        Iterator<SoftReference<MeasureCache>> it = sCache.values().iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        sCache.put(key, cache);
    }

    private String cacheKey() {
        StringBuilder sb = new StringBuilder(text.toString());
        for (Object part : contentParts) {
            if (part instanceof ImageSpan) {
                sb.append('\u0000').append(System.identityHashCode(part));
            }
        }
        return sb.toString();
    }

    class SpanRange {
        ImageSpan span;
        int start;
        int end;
    }

    /**
     * Only text given here is laid out; layoutText reads this text, so it must be set before a
     * measure pass.
     */
    public void setMText(CharSequence s) {
        text = s;
        contentParts.clear();
        ArrayList<SpanRange> spans = new ArrayList<SpanRange>();
        useDefault = false;

        // Spans are read only from a SpannableString; any other CharSequence is split as plain
        // text.
        if (s instanceof SpannableString) {
            SpannableString spannableString = (SpannableString) s;
            ImageSpan[] spanArray = spannableString.getSpans(0, spannableString.length(), ImageSpan.class);
            for (ImageSpan span : spanArray) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                SpanRange spanRange = new SpanRange();
                spanRange.span = span;
                spanRange.start = start;
                spanRange.end = end;
                spans.add(spanRange);
            }
        }

        //拆分文本,每一个partText内容都是纯文本，或者有特殊格式(表情，imageSpan等)
        int pos = 0;
        int spanIndex = 0;
        String ts = s.toString();
        while (pos < s.length()) {
            // Spans are taken in array order, expected ascending by start and not overlapping.
            if (spanIndex < spans.size()) {
                SpanRange range = spans.get(spanIndex);
                if (pos < range.start) {
                    int code = ts.codePointAt(pos);
                    // A surrogate pair advances two chars so a supplementary code point stays one
                    // part.
                    if (Character.isSupplementaryCodePoint(code)) {
                        pos += 2;
                    } else {
                        pos += 1;
                    }
                    String partText = new String(Character.toChars(code));
                    contentParts.add(partText);
                } else {
                    contentParts.add(range.span);
                    spanIndex ++;
                    // The span replaces all text it covers.
                    pos = range.end;
                }
            } else {
                int code = ts.codePointAt(pos);
                if (Character.isSupplementaryCodePoint(code)) {
                    pos += 2;
                } else {
                    pos += 1;
                }
                String partText = new String(Character.toChars(code));
                contentParts.add(partText);
            }
        }
        requestLayout();
    }

    //不使用这种排版方式
    public void setUseDefault(boolean b) {
        useDefault = b;
        if (useDefault) {
            setText(text);
            setTextColor(textColor);
        }
    }

    public void setTextColor(int color) {
        super.setTextColor(color);
        // Kept for the paint used in custom measuring and drawing.
        this.textColor = color;
        paint.setColor(color);
    }

    private static int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. Example: 2dp at density 2.75 gives 5.5+0.5, so 6.
        return (int) (dp * scale + 0.5f);
    }
}
