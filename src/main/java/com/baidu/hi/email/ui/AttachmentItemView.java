/*
 * A clickable row for one email attachment: it inflates its own layout, offers setters that fill
 * the icon, name and size views, and reports the attachment it holds to an AttachmentSelector when
 * tapped. The click handler passes whatever attachment was last given to setAttachment at the
 * moment of the tap, which is null if setAttachment was never called.
 */
package com.baidu.hi.email.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.email.R;
import com.baidu.hi.email.store.HiEmailAttachment;
import com.baidu.hi.widget.IconRoundImageView;

/**
 * Only a (Context, AttachmentSelector) constructor exists, so the view cannot be inflated from
 * XML, and the lint check for that is turned off.
 */
@SuppressLint("ViewConstructor")
public class AttachmentItemView extends LinearLayout {
    private IconRoundImageView iconView;
    private TextView nameView;
    private TextView sizeView;

    final AttachmentSelector listener;

    HiEmailAttachment attachment;

    /**
     * The layout is inflated before the click listener is set. The listener may be null, in which
     * case taps do nothing.
     */
    public AttachmentItemView(Context context, AttachmentSelector listener) {
        super(context);
        this.listener = listener;
        initView(context);
        initListener();
    }

    private void initListener() {
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.attachmentSelector(attachment);
                }
            }
        });
    }

    private void initView(Context context) {
        // Attaching to this LinearLayout makes the layout's views children of the row, which is
        // why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.hi_attachment_item, this, true);
        nameView = (TextView) findViewById(R.id.attachment_name);
        sizeView = (TextView) findViewById(R.id.attachment_size);
        iconView = (IconRoundImageView) findViewById(R.id.attachment_img);
    }

    public void setAttachmentImg(int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    public void setAttachmentText(String text){
        if (iconView != null) {
            iconView.setFileName(text, false);
        }
    }

    public void setAttachmentName(String name) {
        if (nameView != null) {
            nameView.setText(name);
        }
    }

    public void setAttachmentSize(String size) {
        if (sizeView != null) {
            sizeView.setText(size);
        }
    }

    public void setAttachment(HiEmailAttachment attachment) {
        this.attachment = attachment;
    }

    public interface AttachmentSelector {
        public void attachmentSelector(HiEmailAttachment attachment);
    }
}
