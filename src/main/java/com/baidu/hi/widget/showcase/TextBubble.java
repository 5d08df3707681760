/*
 * Lays out and draws a text bubble: a rounded, half-transparent black rectangle with a triangular
 * arrow toward an anchor rectangle, holding centered text. setText sizes the bubble to the longest
 * line within the minimum and maximum widths and builds a DynamicLayout. layoutBubble must then
 * run with the screen width and anchor to fill bounds before draw renders anything. Horizontal
 * clamping to the screen margins is kept in bounds[4] so the arrow shifts back toward the anchor,
 * and isTouchInside tests raw touch points against the same bounds.
 */
package com.baidu.hi.widget.showcase;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.MotionEvent;

import com.baidu.hi.widget.showcase.shape.PathShape;
import com.baidu.hi.widget.showcase.shape.TrianglePathShape;

public class TextBubble {

    private SpannableString text;//显示内容
    private float[] bounds = new float[5];//气泡矩形绘制区域 left, top, width, height, overlay
    private int cornerRadius;//圆角半径
    private float bubbleWidth;//气泡最大宽度
    private float maxBubbleWidth;//构造时传入的气泡最大宽度
    private float minBubbleWidth;//气泡最小宽度
    private float padding;//内边距
    private float offset;//气泡箭头距离显示元件的距离
    private float screenMargin;//泡泡左右与屏幕边缘的距离
    private float arrowSize;//箭头边长
    private Layout.Alignment alignment;//内容对齐方式
    private PathShape arrowDrawer;//箭头绘制
    private int arrowDirection;//气泡相对元件的方位：0左 1上 2右 3下
    private DynamicLayout layout;

    private final TextPaint mTextPaint;

    public TextBubble(float bubbleWidth, float minBubbleWidth, float offset, int cornerRadius, float padding, float arrowSize, float screenMargin,
                      int arrowDirection, float textSize, int textColor) {
        this.bubbleWidth = bubbleWidth;
        this.maxBubbleWidth = bubbleWidth;
        this.minBubbleWidth = minBubbleWidth;
        this.offset = offset;
        this.cornerRadius = cornerRadius;
        this.padding = padding;
        this.arrowSize = arrowSize;
        this.screenMargin = screenMargin;
        this.alignment = Layout.Alignment.ALIGN_CENTER;
        arrowDrawer = new TrianglePathShape();

        this.arrowDirection = parseDirection(arrowDirection);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
    }

    /**
     * 将抽象向“左上右下”方位转化
     */
    protected int parseDirection(int direction) {
        // Values 0, 1 and 2 pass through; any other value, including a negative one, becomes 3.
        int right = 3;

        switch (direction) {
            case 0:
                right = 0;
                break;
            case 1:
                right = 1;
                break;
            case 2:
                right = 2;
                break;
            default:
                break;
        }

        return right;
    }

    /**
     * 获取文本内容最长行
     */
    private float measureTextWidth() {
        String str = text.toString();
        float textWidth;
        // The longest line is chosen by measured width.
        if (str.contains("\n")) {
            // For "ab\ncdef" both lines are measured and the width of "cdef" is returned.
            String subStr[] = str.split("\n");
            float textLen = 0;
            int maxIndex = 0;
            for (int i = 0; i < subStr.length; i++) {
                float lineWidth = mTextPaint.measureText(subStr[i]);
                if (lineWidth > textLen) {
                    textLen = lineWidth;
                    maxIndex = i;
                }
            }
            textWidth = mTextPaint.measureText(subStr[maxIndex]);
        } else {
            textWidth = mTextPaint.measureText(str);
        }

        return textWidth;
    }

    /**
     * 初始化时计算气泡的绘制
     */
    private void buildLayout() {
        // 计算文字的最长行宽度 textWidth
        float textWidth = measureTextWidth();
        //先获取气泡宽度
        float width = textWidth + padding * 2;
        // The width is clamped to [minBubbleWidth, maxBubbleWidth]. For example, text 100, padding
        // 10, min 80 and max 200 give 120.
        if (width <= minBubbleWidth) {
            width = minBubbleWidth;
        } else if (width >= maxBubbleWidth) {
            width = maxBubbleWidth;
        }

        // The current width is stored with the result; a later setText is still capped at the
        // constructor value.
        bubbleWidth = width;

        // Text wraps at the inner width: a bubble width of 120 with padding 10 gives a wrap width
        // of 100, so longer lines break inside the maximum width.
        layout = new DynamicLayout(text, mTextPaint, (int)(bubbleWidth - padding * 2), alignment, 1.0f, 1.0f, false);
    }

    /**
     * 计算气泡相对定位，此处保证气泡不会超出屏幕显示区域
     */
    public void layoutBubble(int screenWidth, Rect anchorRect) {
        //计算默认边界
        bounds[3] = layout.getHeight() + padding * 2;

        // Requires setText to have built the layout first. bounds[3] is the text height plus
        // padding on both sides. Left and right bubbles center their top on the anchor vertically;
        // above and below bubbles center their left on it horizontally. Only the horizontal
        // position is clamped.
        switch (arrowDirection) {
            case 0://左
                // The bubble's right edge sits arrowHeight plus offset to the left of the anchor's
                // left edge.
                bounds[0] = anchorRect.left - arrowHeight(arrowSize) - offset - bubbleWidth;
                bounds[1] = anchorRect.centerY() - bounds[3] / 2;
                bounds[2] = bubbleWidth;
                // A bubble crossing a margin is pushed back inside, and bounds[4] keeps the signed
                // shift. With screenWidth 1080, margin 20, width 300 and x 900, the overlay is 900
                // + 300 - 1060 = 140 and x becomes 760. A negative overlay means the bubble was
                // pushed right.
                if (bounds[0] < screenMargin) {
                    bounds[4] = bounds[0] - screenMargin;
                    bounds[0] = screenMargin;
                } else if (bounds[0] + bubbleWidth > screenWidth - screenMargin) {
                    bounds[4] = bounds[0] + bubbleWidth - (screenWidth - screenMargin);
                    bounds[0] = screenWidth - screenMargin - bubbleWidth;
                } else {
                    bounds[4] = 0;
                }
                break;
            case 1://上
                bounds[0] = anchorRect.centerX() - bubbleWidth / 2;
                // This equals anchor.top - bounds[3] - arrow - offset, which leaves room for the
                // arrow below the bubble.
                bounds[1] = anchorRect.top - layout.getHeight()- padding * 2 - arrowHeight(arrowSize) - offset;
                bounds[2] = bubbleWidth;
                if (bounds[0] < screenMargin) {
                    bounds[4] = bounds[0] - screenMargin;
                    bounds[0] = screenMargin;
                } else if (bounds[0] + bubbleWidth > screenWidth - screenMargin) {
                    bounds[4] = bounds[0] + bubbleWidth - (screenWidth - screenMargin);
                    bounds[0] = screenWidth - screenMargin - bubbleWidth;
                } else {
                    bounds[4] = 0;
                }
                break;
            case 2://右
                bounds[0] = anchorRect.right + arrowHeight(arrowSize) + offset;
                bounds[1] = anchorRect.centerY() - bounds[3] / 2;
                bounds[2] = bubbleWidth;
                if (bounds[0] < screenMargin) {
                    bounds[4] = bounds[0] - screenMargin;
                    bounds[0] = screenMargin;
                } else if (bounds[0] + bubbleWidth > screenWidth - screenMargin) {
                    bounds[4] = bounds[0] + bubbleWidth - (screenWidth - screenMargin);
                    bounds[0] = screenWidth - screenMargin - bubbleWidth;
                } else {
                    bounds[4] = 0;
                }
                break;
            case 3://下
                bounds[0] = anchorRect.centerX() - bubbleWidth / 2;
                bounds[1] = anchorRect.bottom + arrowHeight(arrowSize) + offset;
                bounds[2] = bubbleWidth;
                if (bounds[0] < screenMargin) {
                    bounds[4] = bounds[0] - screenMargin;
                    bounds[0] = screenMargin;
                } else if (bounds[0] + bubbleWidth > screenWidth - screenMargin) {
                    bounds[4] = bounds[0] + bubbleWidth - (screenWidth - screenMargin);
                    bounds[0] = screenWidth - screenMargin - bubbleWidth;
                } else {
                    bounds[4] = 0;
                }
                break;
            // arrowDirection is set only through parseDirection, so it is always 0 to 3.
            default:
                break;
        }

    }

    /**
     * Returns sqrt(3)/2 times arrowSize, rounded; arrowSize 20 gives 17.32, which rounds to 17.
     */
    public int arrowHeight (float arrowSize) {
        final double arrowHeight = Math.sqrt(3) / 2;
        return (int)Math.round(arrowHeight * arrowSize);
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until setText has produced non-empty text and a layout.
        if (!hasText() || TextUtils.isEmpty(text) || layout == null) {
            return;
        }

        // The background is drawn in bubble-local coordinates so the path starts at (0,0).
        // Restoring before the text translation makes the second translate absolute rather than
        // added to the first.
        canvas.save();
        // 气泡平移 bounds.x, bounds.y
        canvas.translate(bounds[0], bounds[1]);

        Rect rect = new Rect();
        rect.set(0, 0, (int) bounds[2], (int) bounds[3]);

        // 绘制箭头
        drawArrow(rect, canvas, (int)bounds[4], cornerRadius);

        canvas.restore();
        canvas.save();

        // The text starts padding in from the bubble's top-left corner.
        canvas.translate(bounds[0] + padding, bounds[1] + padding);

        layout.draw(canvas);

        canvas.restore();
    }

    /**
     * 绘制圆角矩形背景箭头
     */
    private void drawArrow(Rect rect, Canvas canvas, int overlay, float cornerRadius) {
        // Builds one closed path clockwise from the top-left corner. Each corner is rounded with a
        // quadratic curve whose control point is the rectangle's corner, and the arrow is inserted
        // on the side facing the anchor.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0x80000000);
        Path triangle = new Path();

        //左上角（顺时针方向）
        triangle.moveTo(rect.left, rect.top + cornerRadius);
        // draw always builds rect from (0,0), so rect.left equals rect.top here.
        triangle.quadTo(rect.left, rect.top,
                rect.left + cornerRadius, rect.left);

        //上方箭头
        if (arrowDirection == 3) {
            Point topPoint = new Point();
            topPoint.set(Math.round(rect.centerX() - arrowSize + overlay), rect.top);
            arrowDrawer.addArrowTop(triangle,
                    topPoint.x, topPoint.y,
                    topPoint.x + arrowSize, topPoint.y - arrowHeight(arrowSize),
                    topPoint.x + arrowSize * 2, topPoint.y);
        }

        // 右上角
        triangle.lineTo(rect.right - cornerRadius, rect.left);
        triangle.quadTo(rect.right, rect.top,
                rect.right, rect.top + cornerRadius);

        // 右方箭头
        if (arrowDirection == 0) {
            Point rightPoint = new Point();
            rightPoint.set(rect.right, Math.round(rect.centerY() - arrowSize));
            arrowDrawer.addArrowRight(triangle,
                    rightPoint.x, rightPoint.y,
                    rightPoint.x + arrowHeight(arrowSize), rightPoint.y + arrowSize,
                    rightPoint.x, rightPoint.y + arrowSize * 2);
        }

        // 右下角
        triangle.lineTo(rect.right, rect.bottom - cornerRadius);
        triangle.quadTo(rect.right, rect.bottom,
                rect.right - cornerRadius, rect.bottom);

        // 底边箭头
        if (arrowDirection == 1) {
            Point bottomPoint = new Point();
            bottomPoint.set(Math.round(rect.centerX() + arrowSize + overlay), rect.bottom);
            arrowDrawer.addArrowBottom(triangle,
                    bottomPoint.x, bottomPoint.y,
                    bottomPoint.x - arrowSize, bottomPoint.y + arrowHeight(arrowSize),
                    bottomPoint.x - arrowSize * 2, bottomPoint.y);
        }

        // 左下角
        triangle.lineTo(rect.left + cornerRadius, rect.bottom);
        triangle.quadTo(rect.left, rect.bottom,
                rect.left, rect.bottom - cornerRadius);

        // 左方箭头
        if (arrowDirection == 2) {
            Point leftPoint = new Point();
            leftPoint.set(rect.left, Math.round(rect.centerY() + arrowSize));
            arrowDrawer.addArrowLeft(triangle,
                    leftPoint.x, leftPoint.y,
                    leftPoint.x - arrowHeight(arrowSize), leftPoint.y - arrowSize,
                    leftPoint.x, leftPoint.y - arrowSize * 2);
        }

        triangle.close();
        canvas.drawPath(triangle, mPaint);
    }

    /**
     * 设置文字显示并绘制，若文字相同则不更新
     */
    public void setText(CharSequence text) {
        // Text equal as a string is ignored, so a change in spans alone never rebuilds the layout;
        // null is also ignored and keeps the previous text.
        if (text != null && (this.text == null || !text.toString().equals(this.text.toString()))) {
            SpannableString textSpan = new SpannableString(text);
            // 忽略掉 CharSequence 中来自于外部的样式
            textSpan.setSpan(new IgnoreStyleSpan(), 0, textSpan.length(), 0);
            this.text = textSpan;
            buildLayout();
        }
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * 判断点击事件是否在气泡上，若在气泡之上则要覆盖事件
     */
    public boolean isTouchInside(MotionEvent event) {
        // Raw screen coordinates are compared with bounds, which come from the target's global
        // visible rect. Edges count as inside, and the arrow does not.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Before layoutBubble runs, every bound is 0, so only the raw point (0,0) counts as
        // inside.
        if (x < bounds[0] || x > (bounds[0] + bounds[2])) {
            return false;
        }

        if (y < bounds[1] || y > (bounds[1] + bounds[3])) {
            return false;
        }

        return true;
    }

    // 忽略掉 CharSequence 中来自于外部的样式
    private static class IgnoreStyleSpan extends MetricAffectingSpan {
        @Override
        public void updateMeasureState(TextPaint tp) { }

        @Override
        public void updateDrawState(TextPaint tp) { }
    }

}
