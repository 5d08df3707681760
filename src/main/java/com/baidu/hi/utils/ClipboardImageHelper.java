/*
 * Puts text or image paths on the clipboard and shows image preview dialogs that can send the
 * picture as a chat message. Each public action builds a new AsyncTask and runs it on
 * AsyncTask.THREAD_POOL_EXECUTOR: the photo lookup, compression or bitmap decode happens in
 * doInBackground, and clipboard writes, bus events and dialogs happen in onPostExecute on the main
 * thread. getImageFileState classifies a path with a number from 0 to 3 that callers can use to
 * decide whether a preview applies. The tasks keep their own state; the helper holds only its
 * singleton and the shared log tag.
 */
package com.baidu.hi.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.PopupImageEvent;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;

import java.io.File;
import java.util.Locale;

public class ClipboardImageHelper {

    private static volatile ClipboardImageHelper instance = null;

    /**
     * Lazily creates the single instance; the lock is taken on every call, so two threads cannot
     * create two helpers.
     */
    public static ClipboardImageHelper getInstance() {
        synchronized (ClipboardImageHelper.class) {
            if (instance == null) {
                instance = new ClipboardImageHelper();
            }
        }
        return instance;
    }

    private ClipboardImageHelper() {
    }

	/**
	 * Returns true whenever the text is non-empty, even if no clipboard service came back; null or
	 * empty text returns false and leaves the clipboard alone. The text first goes through
	 * MessageUtil.buildReplySummary, then every match of StringUtil.tabFormFeedPattern becomes a
	 * single space.
	 */
	public static boolean copyText(Context context, String buffer) {
		boolean result = false;
		if (buffer != null && buffer.length() != 0) {
			buffer = MessageUtil.buildReplySummary(buffer);
			buffer = StringUtil.tabFormFeedPattern.matcher(buffer).replaceAll(" ");
			final android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setText(buffer);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Writes the path as plain text, so whatever reads the clipboard gets the file path string;
	 * returns true for a non-null context and non-empty path even when the clipboard service is
	 * missing.
	 */
	public static boolean copyImagePath(Context context, String path) {
		boolean result = false;
		if (context != null && path != null && path.length() != 0) {
            LogUtil.I(TAGCLIPBOARDIMAGE, "Set Image Path Into clipboard: " + path);
			final android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setText(path);
			}
			result = true;
		}
		return result;
	}

	public void copyLatestPhoto() {
		// Looks up the recent screenshot in the background; on completion its path is copied to
		// the clipboard and the copy time is stored.
		CopyLatestPhotoTask newTask = new CopyLatestPhotoTask();
		if (newTask.getStatus() != AsyncTask.Status.RUNNING) {
			executeLatestPhotoTask(newTask);
		}
	}

	private void executeLatestPhotoTask(AsyncTask<String, Integer, com.baidu.hi.entity.Photo> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showLatestPhotoPopup() {
		// Looks up the recent screenshot, compresses it into a preview bitmap in the background,
		// and posts a PopupImageEvent with that bitmap when this succeeds.
		PopupLatestPhotoTask newTask = new PopupLatestPhotoTask();
		if (newTask.getStatus() != AsyncTask.Status.RUNNING) {
			executePopupTask(newTask);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void executePopupTask(AsyncTask<String, Integer, ImageCompressedResult> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Finds the recent screenshot off the main thread and copies its path to the clipboard on the
	 * main thread.
	 */
	private static class CopyLatestPhotoTask extends AsyncTask<String, Integer, com.baidu.hi.entity.Photo> {

		@Override
		protected com.baidu.hi.entity.Photo doInBackground(String... params) {
			return queryLatestPhoto(params);
		}

		@Override
		protected void onPostExecute(com.baidu.hi.entity.Photo result) {
			copyLatestPhotoPath(result);
		}

		protected com.baidu.hi.entity.Photo queryLatestPhoto(String... params) {
			return PhotoQuery.getInstance().getRecentScreenshot(HiApplication.context, true);
		}

		protected void copyLatestPhotoPath(com.baidu.hi.entity.Photo result) {
            // A photo counts only with a non-empty path and a non-zero id; anything else,
            // including a null lookup result, leaves the clipboard and the timestamp untouched.
            // The timestamp is written after the copy, using the current wall-clock time.
            if (result != null
                    && result.photoPath != null
                    && result.photoPath.length() > 0
                    && result.photoId != 0) {
                LogUtil.I(TAGCLIPBOARDIMAGE, "Found Image: " + result.photoPath);
                copyImagePath(HiApplication.context, result.photoPath);
                PreferenceUtil.setCopyImageTimestamp(System.currentTimeMillis());
            }
		}
	}

	/**
	 * Same lookup as CopyLatestPhotoTask but with false as the second argument to
	 * getRecentScreenshot; the found image is compressed to a preview bitmap and handed to the
	 * event bus.
	 */
	private static class PopupLatestPhotoTask extends AsyncTask<String, Integer, ImageCompressedResult> {

		@Override
		protected ImageCompressedResult doInBackground(String... params) {
			return decodeLatestPhoto(params);
		}

		@Override
		protected void onPostExecute(ImageCompressedResult result) {
			showPopupImage(result);
		}

		protected ImageCompressedResult decodeLatestPhoto(String... params) {
			LogUtil.I(TAGCLIPBOARDIMAGE, "onClick try to get latest photo");
			ImageCompressedResult result = null;
			com.baidu.hi.entity.Photo latest = PhotoQuery.getInstance().getRecentScreenshot(HiApplication.context, false);
			if (latest != null
				&& latest.photoPath != null
				&& latest.photoPath.length() > 0
				&& latest.photoId != 0) {
				LogUtil.I(TAGCLIPBOARDIMAGE, "Found Image: " + latest.photoPath);
				// The popup timestamp is stored as soon as a valid screenshot is found, before
				// compression, so it is set even when compression fails and no popup follows.
				PreferenceUtil.setPopupImageTimestamp(System.currentTimeMillis());
				// create thumbnail
				String fileName = FileUtil.getFileNameWithoutExtension(latest.photoPath);
				// The thumbnail path is THUMBNAIL_PATH plus the file name without its extension,
				// which differs from ImageThumbnailTask, where the name comes from getFileName.
				String thumbnailPath = Constant.THUMBNAIL_PATH + fileName;
                ImageCompressedResult tempResult = ImageCompressor.compressToWebp(latest.photoPath,
                        thumbnailPath,
                        ImageLoader2.getInstance().getBaseSize(),
                        Bitmap.Config.ARGB_8888,
                        ImageLoader2.getInstance().getJpegQuality(),
                        true,
                        false,
                        null,
                        false);
				// Only result code 1 is accepted. The written thumbnail file is deleted at once so
				// that just the in-memory bitmap is kept, and originalPath is set to the
				// screenshot so the event points at the full image; any other code returns null.
				if (tempResult != null
				    && tempResult.result == 1) {
					FileUtil.deleteFileIfExists(tempResult.path);
					tempResult.originalPath = latest.photoPath;
					return tempResult;
				}
			}
			return result;
		}

		protected void showPopupImage(ImageCompressedResult result) {
			// The event is posted only with a live, non-recycled bitmap and a non-empty original
			// path; otherwise nothing happens.
			if (result != null
				&& result.bitmap != null
				&& !result.bitmap.isRecycled()
				&& !TextUtils.isEmpty(result.originalPath)) {
				PopupImageEvent event = new PopupImageEvent();
				event.setBitmap(result.bitmap);
				event.setFilePath(result.originalPath);
				HiApplication.getInstance().postBusEvent(event);
			}
		}
	}

	public static final String TAGCLIPBOARDIMAGE = "COPYIMAGE";

	/**
	 * Returns 0 when the path is not a usable image, 1 for an existing image outside
	 * Constant.IMAGE_PATH, 2 for a path under IMAGE_PATH whose file is gone, and 3 for an existing
	 * file under IMAGE_PATH. Nothing is checked unless internalStoragePathLength exceeds
	 * PhotoQuery's storagePathLength, and once that holds filePath must not be null.
	 */
	public int getImageFileState(String filePath, final int internalStoragePathLength) {
		int state = 0;
        if (internalStoragePathLength > PhotoQuery.getInstance().storagePathLength) {
			//1.compare path
			filePath = filePath.toLowerCase(Locale.getDefault());
			if (filePath.length() > 0
					&& filePath.startsWith(PhotoQuery.getInstance().externalStoragePath)) {
				//2.compare extension
				if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") || filePath.endsWith(".gif")) {
					// Inside IMAGE_PATH a missing file still yields a non-zero state (2), while
					// outside it a missing file stays at 0.
					if (filePath.startsWith(String.valueOf(Constant.IMAGE_PATH).toLowerCase(Locale.getDefault()))) {
						File imageFile = new File(filePath);
						if (imageFile.exists()) {
							state = 3;
                            LogUtil.I(TAGCLIPBOARDIMAGE, "Hi ImageFile exists : " + filePath);
						} else {
							state = 2;
                            LogUtil.I(TAGCLIPBOARDIMAGE, "Hi ImageFile does not exists : " + filePath);
						}
					} else {
						File imageFile = new File(filePath);
						if (imageFile.exists()) {
							state = 1;
                            LogUtil.I(TAGCLIPBOARDIMAGE, "ImageFile exists : " + imageFile.getAbsolutePath());
						}
					}
				}
			}
		}
		return state;
	}

	/**
	 * show Thumbnail
	 * @param sourcePath
	 */
	public void loadThumbnail(final boolean isStranger, final String sourcePath, final int type) {
		// show thumbnail popup
		ImageThumbnailTask newTask = new ImageThumbnailTask(isStranger, sourcePath, type);
		if (newTask.getStatus() != AsyncTask.Status.RUNNING) {
			executeThumbnailTask(newTask);
		}
	}

	private void executeThumbnailTask(AsyncTask<String, Integer, ImageCompressedResult> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds a preview for one image and shows a cancel/send dialog. type picks the source: 1
	 * compresses the file at filePath into a new thumbnail, while 2 and 3 reuse a cached bitmap or
	 * a stored thumbnail found by file name; any other type yields null and shows nothing.
	 * filePath and thumbnailPath are fields because the dialog callbacks read them after the task
	 * has finished.
	 */
	private static class ImageThumbnailTask extends AsyncTask<String, Integer, ImageCompressedResult> {

		private final int type;
        final boolean isStranger;
		String filePath;
        String thumbnailPath;

		ImageThumbnailTask(final boolean isStranger, final String sourcePath, final int type) {
			this.filePath = sourcePath;
			this.type = type;
            this.isStranger = isStranger;
		}

        @Override
        protected ImageCompressedResult doInBackground(String... params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(final ImageCompressedResult result) {
            onThumbnailReady(result);
        }

		private boolean hasSourcePath() {
			return filePath != null
				&& filePath.length() > 0;
		}

		protected ImageCompressedResult decodeThumbnail(String... params) {
            ImageCompressedResult result = null;
			// A null or empty source path skips all work and returns null, so onThumbnailReady
			// shows nothing.
			if (hasSourcePath()) {
				String fileName = FileUtil.getFileName(filePath);
                thumbnailPath = Constant.THUMBNAIL_PATH + fileName;
                switch (type) {
                    case 1:
                        // create thumbnail
                        result = ImageCompressor.compressToWebp(filePath,
                                thumbnailPath,
                                ImageLoader2.getInstance().getBaseSize(),
                                Bitmap.Config.ARGB_8888,
                                ImageLoader2.getInstance().getJpegQuality(),
                                true,
                                false,
                                null,
                                false);
                        break;
                    case 2:
                    case 3:
                        // From here on filePath holds only the bare file name, and that name is
                        // what rightLogic later passes to sendImage.
                        filePath = fileName;
                        result = new ImageCompressedResult();
                        // A bitmap already cached under the name plus "@4" gives result 1;
                        // otherwise the stored thumbnail is decoded from thumbnailPath with sample
                        // size 1 and result is 2, even if that decode yields null. The 1 or 2 code
                        // later tells the dialog whether it may recycle the bitmap.
                        result.bitmap = ImageLoader2.getInstance().getCachedBitmap(fileName + "@4");
                        if (result.bitmap == null || result.bitmap.isRecycled()) {
                            result.result = 2;
                            result.bitmap = ImageUtils.decodeSampledBitmap(thumbnailPath,1);
                        } else {
                            result.result = 1;
                        }
                        // Width and height are read from the bitmap so that sendImage can report
                        // them; with no bitmap they keep their default values.
                        if (result.bitmap != null
                                && !result.bitmap.isRecycled()) {
                            result.image_width = result.bitmap.getWidth();
                            result.image_height = result.bitmap.getHeight();
                        }
                    // Cases 2 and 3 fall through to here, which only breaks.
                    default:
                        break;
                }
			}
			return result;
		}

		protected void onThumbnailReady(ImageCompressedResult result) {
			// Any result code other than 1 or 2, such as a failed compression, shows no dialog.
			if (result != null
				&& (result.result == 1
				|| result.result == 2)) {
                switch (type) {
                    case 1:
                        // show thumbnail
                        if(result.bitmap != null && !result.bitmap.isRecycled()) {
                            LogUtil.I(TAGCLIPBOARDIMAGE, "ImageFile get thumbnail : " + thumbnailPath);
                            DialogLogic.getInstance().showBitmapDialog(result.bitmap,
                                    HiApplication.context.getString(R.string.button_cancel),
                                    HiApplication.context.getString(R.string.send),
                                    new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            LogUtil.I(TAGCLIPBOARDIMAGE, "ImageFile send cancel: " + thumbnailPath);
                                            if (!new File(thumbnailPath).delete()) {
                                                LogUtil.e("", "delete file failed:" + thumbnailPath);
                                            }
                                            //first clean thumbnail
                                            ImageCompressor.recycleBitmap(result.bitmap);
                                            return true;
                                        }
                                        @Override
                                        public boolean rightLogic() {
                                            LogUtil.I(TAGCLIPBOARDIMAGE, "ImageFile send success: " + thumbnailPath);
                                            if (!new File(thumbnailPath).delete()) {
                                                LogUtil.e("", "delete file failed:" + thumbnailPath);
                                            }
                                            //first clean thumbnail
                                            ImageCompressor.recycleBitmap(result.bitmap);
                                            // send image message
                                            if (isStranger) {
                                                CommonUtils.showToast(R.string.chat_strangefriend_tip_pic);
                                            } else {
                                                Photo[] photos = new Photo[1];
                                                photos[0] = new Photo();
                                                photos[0].photoPath = filePath;
                                                photos[0].isChecked = true;
                                                MessageLogic.getInstance().sendPhotos(photos);
                                            }
                                            return true;
                                        }
                                    });
                        }
                        break;
                    case 2:
                    case 3:
                        // A null or recycled bitmap ends this case quietly with no dialog.
                        if (result.bitmap == null || result.bitmap.isRecycled()) {
                            break;
                        }
                        // show thumbnail
                        LogUtil.I(TAGCLIPBOARDIMAGE, "HiImageFile get thumbnail : " + thumbnailPath);
                        DialogLogic.getInstance().showBitmapDialog(result.bitmap,
                                HiApplication.context.getString(R.string.button_cancel),
                                HiApplication.context.getString(R.string.send),
                                new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        LogUtil.I(TAGCLIPBOARDIMAGE, "HiImageFile send cancel: " + thumbnailPath);

                                        // Only a bitmap decoded by this task (result 2) is
                                        // recycled; a result 1 bitmap came from the ImageLoader2
                                        // cache and is left alone.
                                        if (result.result == 2) {
                                            //first clean thumbnail
                                            ImageCompressor.recycleBitmap(result.bitmap);
                                        }
                                        return true;
                                    }
                                    @Override
                                    public boolean rightLogic() {
                                        LogUtil.I(TAGCLIPBOARDIMAGE, "HiImageFile send success: " + thumbnailPath);
                                        if (result.result == 2) {
                                            //first clean thumbnail
                                            ImageCompressor.recycleBitmap(result.bitmap);
                                        }
                                        // send image message
                                        if (isStranger) {
                                            CommonUtils.showToast(R.string.chat_strangefriend_tip_pic);
                                        } else {
                                            // filePath is the bare file name set in
                                            // decodeThumbnail, sent together with the bitmap's
                                            // measured width and height.
                                            MessageLogic.getInstance().sendImage(filePath, result.image_width, result.image_height);
                                        }
                                        return true;
                                    }
                                });

                        break;
                }
			}
		}

	}
}
