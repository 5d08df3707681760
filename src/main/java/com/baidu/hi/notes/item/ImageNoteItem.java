/*
 * Shows a note with up to three image or video thumbnails under its text row. bind keeps the first
 * three attachments of type 1 or 3 and then runs the base bind. The base bind calls initParam,
 * which fills one square slot per kept file and hides the unused slots. A file with no file id is
 * loaded from its local download if that file exists. Otherwise a thumbnail is fetched from the
 * note file server. The three id arrays line up by index with the three view arrays.
 */
package com.baidu.hi.notes.item;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.utils.ImageLoaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageNoteItem extends TextNoteItem {

    /**
     * Cleared and refilled on each bind. Its size is never more than imageIds.length, so every
     * index used in initParam has a view slot.
     */
    private final List<NotesFilesEntity> files = new ArrayList<>();

    private final int[] imageIds = new int[]{
            R.id.notes_item_img1,
            R.id.notes_item_img2,
            R.id.notes_item_img3
    };

    private final int[] bgIds = new int[]{
            R.id.notes_item_img1_bg,
            R.id.notes_item_img2_bg,
            R.id.notes_item_img3_bg
    };

    private final int[] containerIds = new int[]{
            R.id.notes_item_img1_container,
            R.id.notes_item_img2_container,
            R.id.notes_item_img3_container
    };

    private final ImageView[] imageViews = new ImageView[imageIds.length];
    private final ImageView[] bgViews = new ImageView[bgIds.length];
    private final RelativeLayout[] containers = new RelativeLayout[imageIds.length];

    public ImageNoteItem(Context context) {
        super(context);
        layoutRes = R.layout.note_img_item;
    }

    @Override
    public View getView(Object data) {
        View view = super.getView(data);
        for (int i = 0; i < imageIds.length; i++) {
            imageViews[i] = (ImageView) view.findViewById(imageIds[i]);
            bgViews[i] = (ImageView) view.findViewById(bgIds[i]);
            containers[i] = (RelativeLayout) view.findViewById(containerIds[i]);
            // All slots start hidden, and initParam shows only the ones it fills.
            containers[i].setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containers[i].getLayoutParams();
            // Copies the width into the height, so the slot is square when the layout gives it a
            // fixed width.
            layoutParams.height = layoutParams.width;
            containers[i].setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    protected void initParam() {
        super.initParam();

        for (int i = 0; i < files.size(); i++) {
            // A file with no server id can only be shown from its local copy. If that copy is
            // missing, the slot stays invisible.
            if (TextUtils.isEmpty(files.get(i).getFileId())) {
                File localFile = NotesFilesEntity.getDownloadedFile(files.get(i));
                if (localFile != null) {
                    imageViews[i].setImageURI(Uri.fromFile(localFile));
                    containers[i].setVisibility(View.VISIBLE);
                }
            } else {
                // Type 1 files use their own id. Other kept files use the thumbnail id from their
                // params, or "0" when params is null. The URL then asks for a 450 by 450 webp
                // version.
                String fileId = files.get(i).getFileType() == 1
                        ? files.get(i).getFileId() : files.get(i).getParams() != null
                        ? files.get(i).getParams().getThumbnailId() : "0";
                ImageLoaderManager.getInstance().displayChatThumbnail(Constant.NOTE_FILE_SERVER_URL +
                        "download?biz_code=1&fid=" + fileId + "@s_2,w_450,h_450,f_webp", imageViews[i]);
                containers[i].setVisibility(View.VISIBLE);
            }

            // Type 1 files get an empty overlay. Every other kept file gets the play icon centred
            // over its thumbnail.
            if (files.get(i).getFileType() == 1) {
                bgViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                bgViews[i].setImageResource(0);
            } else {
                bgViews[i].setScaleType(ImageView.ScaleType.CENTER);
                bgViews[i].setImageResource(R.drawable.chat_list_item_video_play_icon);
            }
        }

        // Walks down from the last slot to the first unused one. With one file, slots 2 and 1 are
        // hidden. This also covers a rebind with fewer files on views that are already filled.
        for (int i = imageIds.length - 1; i >= files.size(); i--) {
            containers[i].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    @Override
    public void bind(Context context, NoteDetailsEntity entity) {

        files.clear();

        for (NotesFilesEntity fileEntity : entity.getFiles()) {
            // Files of any other type are skipped, so with types 2, 1, 3 the list keeps the second
            // and third file.
            if (fileEntity.getFileType() == 1 || fileEntity.getFileType() == 3) {
                files.add(fileEntity);
            }

            // Stops at three because there are only three view slots.
            if (files.size() == 3) {
                break;
            }
        }
        super.bind(context, entity);
    }
}
