/*
 * Draws an image clipped to a rounded rectangle whose corner radius comes from setRoundCorner or
 * from an unnamespaced XML attribute "roundPx" (default 5). onDraw rebuilds the clip path from the
 * current size on every draw, so a resized view needs no extra work.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.utils.LogUtil;

/**
 * 圆角头像
 */
@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {
    /**
     * The value is passed straight to addRoundRect, so it is in pixels.
     */
    private float roundPx = 5;
    private Path clipPath;
    private Paint paint;
    private RectF rect;

    public RoundCornerImageView(Context context) {
        this(context, null);
        initLayerType();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clipPath = new Path();
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (attrs != null) {
            // The attribute is read as a raw string with no namespace. A value that does not parse
            // as a float, such as "8dp", is logged and the default of 5 is kept.
            String roundPxStr = attrs.getAttributeValue(null, "roundPx");
            if (roundPxStr != null && roundPxStr.trim().length() > 0) {
                try {
                    roundPx = Float.parseFloat(roundPxStr);
                } catch (NumberFormatException e) {
                    LogUtil.e("", "Exception", e);
                }
            }
        }
        // Software rendering is forced because canvas.clipPath is not supported under hardware
        // acceleration on older Android levels.
        initLayerType();
    }

    /**
     * 绘制圆角矩形图片
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            rect.set(0, 0, this.getWidth(), this.getHeight());
            clipPath.reset();
            clipPath.addRoundRect(rect, roundPx, roundPx, Path.Direction.CCW);

            //非矩形
            paint.setAntiAlias(true);
            paint.setColor(getContext().getResources().getColor(android.R.color.transparent));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);

            canvas.clipPath(clipPath);
            super.onDraw(canvas);

            canvas.drawRoundRect(rect, roundPx, roundPx, paint);
        } catch (Exception e) {
            super.onDraw(canvas);
        }
    }

    /**
     * 设置圆角大小 :)
     *
     * @param px 要设置的圆角值
     */
    public void setRoundCorner(final float px) {
        // No invalidate is issued here, so the new radius shows at the next draw.
        roundPx = px;
    }

    private void initLayerType(){
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
