/*
 * Shows an image and a caption from an inflated layout and switches between preset states chosen
 * by an integer type: an animated loading GIF, or static pictures for no network, load failure,
 * empty results and similar. setType with 0, and setGifDrawable, each decode a new GifDrawable and
 * recycle the one they replace once the new one is displayed. clear detaches and recycles the
 * current GIF. With the one-argument constructor nothing is inflated; every setter then does
 * nothing and getCurrentType keeps returning 0.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class GifView extends LinearLayout {

    /**
     * Used for the resources that GIFs are decoded from; it is null only when imageView is null as
     * well, so it is never read in that case.
     */
    private Context mContext;
    private ImageView imageView = null;
    private TextView mTextView = null;
    /**
     * The GIF this view currently owns; each GIF it replaces is recycled to free the decoder's
     * resources.
     */
    private GifDrawable mGifDrawable = null;
    /**
     * The last type passed to setType, including values outside 0–10 that change nothing on
     * screen; 0 before the first call.
     */
    private int currentType = 0;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView(mContext);
    }

    /**
     * 初始化布局
     *
     * @param context context对象
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.hi_loading_animation, this, true);
        mTextView = (TextView) findViewById(R.id.loading_animation_text);
        imageView = (ImageView) findViewById(R.id.loading_animation_img);
    }

    /**
     * 根据不同type，显示不同的提示内容
     *
     * @param type
     */
    public void setType(int type) {
        // Not inflated: return before currentType is updated.
        if (imageView == null) {
            return;
        }

        currentType = type;

        switch (type) {
            case 0:
                // The old GIF is recycled only after the new one is on screen, so the ImageView
                // never draws a recycled drawable.
                GifDrawable previousGif = mGifDrawable;
                try {
                    mGifDrawable = new GifDrawable(mContext.getResources(), R.drawable.loading_animation);
                } catch (IOException e) {
                    // If decoding fails, mGifDrawable still holds the previous instance, and the
                    // identity check below keeps that instance from being recycled while it is
                    // still shown.
                    e.printStackTrace();
                }
                imageView.setImageDrawable(mGifDrawable);
                if (previousGif != null && previousGif != mGifDrawable) {
                    previousGif.recycle();
                }
                mTextView.setText(R.string.updating);
                break;
            // A GIF already held is not recycled by the static states; it is released by clear or
            // by the next GIF load.
            case 1:
                imageView.setImageResource(R.drawable.no_network);
                mTextView.setText(R.string.no_network_connect);
                break;
            case 2:
                imageView.setImageResource(R.drawable.loading_fail);
                mTextView.setText(R.string.loading_fail);
                break;
            case 3:
                imageView.setImageDrawable(null);
                mTextView.setText(null);
                break;
            case 4:
                imageView.setImageResource(R.drawable.no_network);
                mTextView.setText(R.string.no_network);
                break;
            case 5:
                imageView.setImageResource(R.drawable.no_result);
                mTextView.setText(R.string.eapp_search_empty);
                break;
            case 6:
                imageView.setImageResource(R.drawable.no_result);
                mTextView.setText(R.string.roam_msg_search_server_error);
                break;
            case 7:
                imageView.setImageResource(R.drawable.no_result);
                mTextView.setText(R.string.no_eapp_hided);
                break;
            case 8:
                imageView.setImageResource(R.drawable.no_result);
                mTextView.setText(R.string.all_eapp_hided);
                break;
            case 9:
                imageView.setImageResource(R.drawable.no_result);
                mTextView.setText(R.string.loading_no_data);
                break;
            case 10:
                imageView.setImageResource(R.drawable.todo_list_empty_icon_new);
                mTextView.setText(R.string.task_unfinished_list_emptyview);
                break;
            // Unknown types leave the picture and caption unchanged, although currentType was
            // already overwritten above.
            default:
                break;
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * 设置自定义显示文字
     *
     * @param resId 文字描述资源ID
     */
    public void setText(int resId) {
        // Also makes the caption visible again after setGifDrawable hid it; setType changes only
        // the caption text, never its visibility.
        if (mTextView != null) {
            mTextView.setText(resId);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 当需自定义动画及隐藏到textview的时候调用
     *
     * @param resId gif图片id
     */
    public void setGifDrawable(int resId) {
        if (imageView != null) {
            GifDrawable previousGif = mGifDrawable;
            try {
                mGifDrawable = new GifDrawable(mContext.getResources(), resId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // CENTER_INSIDE scales the GIF down to fit but never enlarges it, and this scale type
            // remains for later setType images.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(mGifDrawable);
            if (previousGif != null && previousGif != mGifDrawable) {
                previousGif.recycle();
            }
        }
        if (mTextView != null) {
            // The caption is emptied and set to GONE so the GIF has the space to itself; it stays
            // hidden until setText is called.
            mTextView.setText(null);
            mTextView.setVisibility(View.GONE);
        }
    }

    public void clear() {
        // The drawable is detached before it is recycled, and the field is nulled so a later
        // setType or setGifDrawable cannot recycle the same instance twice.
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (mGifDrawable != null) {
            mGifDrawable.recycle();
            mGifDrawable = null;
        }
    }
}
