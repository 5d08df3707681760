package com.baidu.hi.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 为图片偏移的Drawable
 */
public class OffsetBitmapDrawable extends BitmapDrawable {
    // Kept to read the display density when converting dp to pixels
  private final Resources resources;

  // Vertical offset in pixels applied when drawing
  private float offsetPx = 0;

  private OffsetBitmapDrawable(Resources res, Bitmap bitmap) {
    super(res, bitmap);
    resources = res;

    // Bounds match the bitmap's intrinsic size
    setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
  }

  /**
   * Defines the vertical offset, measured in dp. Positive offset moves the image down, negative up.
   * @param offset the offset in dp
   */
  private void setOffsetDp(float offset) {
    // Density is read once, here. For example, 5dp at density 2.0 gives 10px.
    this.offsetPx = offset * resources.getDisplayMetrics().density;
  }

  @Override
  public void draw(Canvas canvas) {
    int canvasCenter = canvas.getHeight() / 2;
    int bitmapCenter = getIntrinsicHeight() / 2;

    // Move up by the difference of the half heights, then down by the offset
    canvas.save();
    // With a 40px canvas, a 20px bitmap and density 2.0 (10px offset), this gives -20 + 10 + 10 =
    // 0. Integer halves round down for odd heights.
    canvas.translate(0, -canvasCenter + bitmapCenter + offsetPx);
    super.draw(canvas);
    // Pairs with save() so the translation does not carry over to later drawing on the same
    // canvas.
    canvas.restore();
  }

  /**
   * Creates an OffsetBitmapDrawable from the referenced drawable resource.
   */
  public static Drawable createFromResource(Resources res, int resId) {
    Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
    OffsetBitmapDrawable drawable = new OffsetBitmapDrawable(res, bitmap);
    // Default the offset is 5dp down
    drawable.setOffsetDp(5f);
    return drawable;
  }
}
