/*
 * A RelativeLayout that shows one expression image. bindExpress stores the expression name,
 * drawable and resource id in fields and adds a new ImageView that displays the drawable. clone
 * builds a fresh view from the same context by binding those three values again. The setters
 * change only the stored fields, not an ImageView that has already been added.
 */
package com.baidu.hi.expression;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.hi.R;

public class ExpressImageItemView extends RelativeLayout implements Cloneable {

    /**
     * Kept from the constructor because bindExpress and clone both need a context to create new
     * views.
     */
    private Context mContext;

    private ImageView expressImageView;

    /**
     * 表情描述
     */
    String title;

    /**
     * 表情名
     */
    public String expressTranslated;

    /**
     * 表情Drawable
     */
    public Drawable expressDrawable;

    /**
     * 表情资源id
     */
    public int expressResourceId;

    public ExpressImageItemView(final Context context) {
        super(context);
        mContext = context;
    }

    public ExpressImageItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Every call creates and adds a new ImageView child, and any earlier children stay in place.
     */
    public void bindExpress(final String express_translated, final Drawable express_drawable, final int express_ResouseID) {
        expressTranslated = express_translated;
        expressDrawable = express_drawable;
        expressResourceId = express_ResouseID;
        expressImageView = new ImageView(mContext);
        expressImageView.setImageDrawable(expressDrawable);
        expressImageView.setId(1);
        expressImageView.setBackgroundResource(R.drawable.dialog_bt_selector);
        expressImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Wrap-content parameters size the child to its drawable rather than to the parent layout.
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(expressImageView, params);
    }

    /**
     * Builds a new view instead of calling super.clone, so the copy shares the same Drawable
     * instance and context but gets its own ImageView child.
     */
    @Override
    public Object clone() {
        ExpressImageItemView itemView = new ExpressImageItemView(mContext);
        itemView.bindExpress(expressTranslated, expressDrawable, expressResourceId);
        return itemView;
    }

    public Drawable getExpress_drawable() {
        return expressDrawable;
    }

    public void setExpress_drawable(final Drawable express_drawable) {
        this.expressDrawable = express_drawable;
    }

    public String getExpress_translated() {
        return expressTranslated;
    }

    public void setExpress_translated(final String express_translated) {
        this.expressTranslated = express_translated;
    }

    public int getExpress_ResouseID() {
        return expressResourceId;
    }

    public void setExpress_ResouseID(final int express_ResouseID) {
        this.expressResourceId = express_ResouseID;
    }
}
