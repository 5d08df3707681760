/*
 * Shows a bar with delete, notes and forward buttons and passes each tap to a BatchActionListener.
 * The views come from a ViewStub inflated on the first show. Until then, the enable, disable and
 * hide calls find null fields and do nothing. Enabling or disabling only swaps the icon drawables;
 * the click handlers set by show stay attached.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.baidu.hi.R;

/**
 * Title:转发、删除框
 */
public class BatchRegionView implements BatchRegionStub {

    private ViewStub stubView;
    private View regionContainer;
    private View deleteButton;
    private View notesButton;
    private ImageView deleteIcon;
    private ImageView notesIcon;
    private View forwardButton;
    private ImageView forwardIcon;
    /**
     * May be null, in which case taps are ignored. It is read at click time.
     */
    final BatchActionListener listener;

    public BatchRegionView(BatchActionListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the delete and notes icons to their disabled images; the two are always toggled
     * together.
     */
    @Override
    public void disableDeleteNotes() {
        if (deleteIcon != null) {
            deleteIcon.setImageResource(R.drawable.msg_batch_delete_disable);

        }
        if (notesIcon != null) {
            notesIcon.setImageResource(R.drawable.msg_batch_notes_disable);
        }
    }

    @Override
    public void disableForward() {
        if (forwardIcon != null) {
            forwardIcon.setImageResource(R.drawable.msg_batch_forward_disable);
        }
    }


    @Override
    public void show(final Activity activity) {
        // Looks up and inflates the stub only once. If the stub is not found, the views are looked
        // up in the activity directly, and that lookup repeats on the next show.
        if (stubView == null) {
            stubView = (ViewStub) activity.findViewById(R.id.batch_region_stub);
            if (stubView != null) {
                View inflated = stubView.inflate();
                regionContainer = inflated.findViewById(R.id.chat_batch_region_container);
                deleteButton = inflated.findViewById(R.id.chat_delete_btn);
                deleteIcon = (ImageView) inflated.findViewById(R.id.chat_delete_btn_image);
                notesButton = inflated.findViewById(R.id.chat_notes_btn);
                notesIcon = (ImageView) inflated.findViewById(R.id.chat_notes_btn_image);
                forwardButton = inflated.findViewById(R.id.chat_forward_btn);
                forwardIcon = (ImageView) inflated.findViewById(R.id.chat_forward_btn_image);
            } else {
                regionContainer = activity.findViewById(R.id.chat_batch_region_container);
                deleteButton = activity.findViewById(R.id.chat_delete_btn);
                deleteIcon = (ImageView) activity.findViewById(R.id.chat_delete_btn_image);
                notesButton = activity.findViewById(R.id.chat_notes_btn);
                notesIcon = (ImageView) activity.findViewById(R.id.chat_notes_btn_image);
                forwardButton = activity.findViewById(R.id.chat_forward_btn);
                forwardIcon = (ImageView) activity.findViewById(R.id.chat_forward_btn_image);

            }
        }
        if (regionContainer != null) {
            regionContainer.setVisibility(View.VISIBLE);
        }
        // Listeners are reattached on every show, and each calls the listener only if one is set.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.deleteMsgForSure();
                    }
                }
            });
        }
        if (notesButton != null) {
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.toSaveNotes();
                    }
                }
            });
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.forwardMsgForSure();
                    }
                }
            });
        }
    }

    @Override
    public void enableDeleteNotes() {
        if (deleteIcon != null) {
            deleteIcon.setImageResource(R.drawable.msg_batch_delete);

        }
        if (notesIcon != null) {
            notesIcon.setImageResource(R.drawable.msg_batch_notes);
        }
    }

    @Override
    public void enableForward() {
        if (forwardIcon != null) {
            forwardIcon.setImageResource(R.drawable.msg_batch_forward);
        }
    }


    /**
     * Hides with GONE. The views stay bound, so a later show reuses them.
     */
    @Override
    public void hide() {
        if (regionContainer != null) {
            regionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the bar is bound and set to VISIBLE.
     */
    @Override
    public boolean isShow() {
        return (regionContainer != null) && (regionContainer.getVisibility() == View.VISIBLE);
    }
}
