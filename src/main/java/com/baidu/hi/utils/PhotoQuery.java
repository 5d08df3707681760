/*
 * Reads the MediaStore image and video tables on external storage through a lazily created
 * singleton. At construction it hashes the lowercased paths of the camera folder, two screenshot
 * folders and the app image folder. getRecentScreenshot passes those hashes as BUCKET_ID values to
 * find the newest image in those buckets. It returns that image only if it is newer than a stored
 * timestamp and was taken within the last minute. The other methods build an album list, the
 * photos of one bucket, and image or video lists filtered by path prefix or MIME type. Each query
 * closes its cursor in finally, and on any exception returns what it has gathered (null or a
 * partial list).
 */
package com.baidu.hi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.entity.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoQuery {


    /**
     * The column order fixes the indexes read in getAlbumList: 0 bucket id, 1 date added, 2 row
     * count, 3 bucket name, 4 mini thumb magic, 5 _ID. COUNT(*) counts per bucket only because the
     * selection there appends a GROUP BY.
     */
    private static final String[] BUCKET_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            "COUNT(*)", MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media._ID};


    /**
     * Readers index these columns by position: 0 _ID, 1 file path, 2 date taken.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,               // 0
            MediaStore.Images.Media.DATA,         // 1
            MediaStore.Images.Media.DATE_TAKEN,    // 2
    };


    /**
     * These are Images column constants, but they are the shared MediaColumns names, so they also
     * address the video table. Readers use index 0 _ID, 1 MIME type, 2 path and 3 duration.
     */
    private static final String[] VIDEO_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,              // 0
            MediaStore.Images.Media.MIME_TYPE,   // 1
            MediaStore.Images.Media.DATA,     // 2
            MediaStore.Video.VideoColumns.DURATION  // 3
    };


    /**
     * Stays empty, and storagePathLength stays 0, when storage was not mounted at construction.
     * Nothing in this class reads either field.
     */
    public String externalStoragePath = "";

    public int storagePathLength;


    /**
     * Hashes of lowercased folder paths, passed to queryLatestPhoto as BUCKET_ID values. All four
     * stay 0 until initStoragePaths runs while storage is mounted.
     */
    private int cameraDirHash;
    private int screenshotPicturesDirHash;
    private int screenshotDcimDirHash;
    private int appDirHash;


    private static PhotoQuery instance;


    private PhotoQuery() {
        initStoragePaths();
    }


    /**
     * Synchronized so that concurrent first calls create only one instance; the storage paths are
     * read at that moment.
     */
    public synchronized static PhotoQuery getInstance() {
        if (instance == null) {
            instance = new PhotoQuery();
        }

        return instance;
    }

    private void initStoragePaths() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            storagePathLength = externalStoragePath.length();


            // Each hash covers the full folder path, lowercased with the default locale. Changing
            // the folder string or the case handling changes which MediaStore bucket
            // queryLatestPhoto matches.
            cameraDirHash = (Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/Camera").toLowerCase(Locale.getDefault()).hashCode();
            screenshotPicturesDirHash = (Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + "/Screenshots").toLowerCase(Locale.getDefault()).hashCode();
            screenshotDcimDirHash = (Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/Screenshots").toLowerCase(Locale.getDefault()).hashCode();
            // The last character of APP_IMAGE_DIR is dropped before hashing.
            appDirHash = Constant.APP_IMAGE_DIR.substring(0, Constant.APP_IMAGE_DIR.length() - 1).toLowerCase(Locale.getDefault()).hashCode();
        }
    }

    /**
     * Zero in all four fields is read as "not yet initialized".
     */
    private boolean hasStoragePaths() {
        return (cameraDirHash != 0 || screenshotPicturesDirHash != 0
                || appDirHash != 0 || screenshotDcimDirHash != 0);
    }


    /**
     * Returns the newest image from the camera, screenshot or app folders, but only if it is newer
     * than the stored copy or pop-up timestamp (chosen by isCopy) and was taken at most one minute
     * ago; otherwise it returns null.
     */
    public final Photo getRecentScreenshot(final Context context , boolean isCopy) {
        final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            if (!hasStoragePaths()) {
                // The hashes were missing, so they are computed now; this call still returns null,
                // and a later call can run the query.
                initStoragePaths();
            } else {
                final Photo photo;
                photo = queryLatestPhoto(context , cameraDirHash, screenshotPicturesDirHash, appDirHash, screenshotDcimDirHash);
                if (photo != null && photo.dateToken != null) {
                    // DATE_TAKEN is treated as milliseconds and compared with both the stored
                    // timestamp and currentTimeMillis.
                    final long photoTimeToken = Long.parseLong(photo.dateToken);
                    final long popUpTimeToken;
                    if (isCopy) {
                        popUpTimeToken = PreferenceUtil.getCopyImageTimestamp();
                        // A stored timestamp equal to or later than the photo's means the photo is
                        // not newer than the last one recorded, so nothing is returned.
                        if (popUpTimeToken >= photoTimeToken) {
                            LogUtil.I("COPYIMAGE", "ClipBoard has new stuff " + popUpTimeToken);
                            return null;
                        }
                    } else {
                        popUpTimeToken = PreferenceUtil.getPopupImageTimestamp();
                        if (popUpTimeToken >= photoTimeToken) {
                            LogUtil.I("COPYIMAGE", "It was pop-upped once. " + popUpTimeToken);
                            return null;
                        }
                    }

                    long   nowTime   = System.currentTimeMillis();
                    long  timePassed = nowTime - photoTimeToken;
                    LogUtil.I("ImageCacheUtil", "Time NowTime:" + Long.toString(nowTime));
                    LogUtil.I("ImageCacheUtil", "Time Token:" + photo.dateToken);
                    LogUtil.I("ImageCacheUtil", "Time Gap:" + Long.toString(timePassed));

                    /**
                     * Interval constant used for detecting screenshot.
                     * In mili second.
                     * 1 min
                     */
                    final long SCREEN_SHOT_INTERVAL = 1000 * 60;
                    // Example: a photo taken at T and checked at T+45000 ms gives a gap of 45000,
                    // which is within 60000, so it is returned; checked at T+61000 it is not. A
                    // photo dated after now gives a negative gap and is also returned.
                    if (SCREEN_SHOT_INTERVAL >= timePassed) {
                        return photo;
                    }
                }
            }
        }

        return null;
    }

    private Photo queryLatestPhoto(final Context context ,
                                   final int cameraDirHash, final int screenshotPicturesDirHash, final int appDirHash, final int screenshotDcimDirHash) {

        final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        Photo photo = null;
        Cursor cursor = null;


        String[] selectionArgs = new String[] {
                Integer.toString(cameraDirHash), Integer.toString(screenshotPicturesDirHash), Integer.toString(appDirHash), Integer.toString(screenshotDcimDirHash)
        };
        // The four bucket ids are joined with OR, in the same order as selectionArgs.
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " =? or "
                + MediaStore.Images.ImageColumns.BUCKET_ID + " =? or "
                + MediaStore.Images.ImageColumns.BUCKET_ID + " =? or "
                + MediaStore.Images.ImageColumns.BUCKET_ID + " =?";
        try {
            cursor = cr.query(baseUri, IMAGE_PROJECTION, selection,
                    selectionArgs, MediaStore.Images.ImageColumns._ID + " DESC");
            // Sorting by _ID DESC makes the first row the image with the highest _ID among the
            // four buckets.
            if (cursor != null && cursor.moveToFirst()) {
                photo = new Photo();
                photo.photoId = cursor.getLong(0);
                photo.photoPath = cursor.getString(1);
                photo.dateToken = cursor.getString(2);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when no row matched, the cursor was null, or the query threw.
        return photo;
    }

    /**
     * get list of albums
     * @param context context
     * @return list of albums
     */
    public final List<CallInfo> getAlbumList(final Context context, int fileType) {
        final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final Uri baseUriForVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        // Keeps only mp4 videos outside EXCLUDED_VIDEO_DIR, the same rule getVideoList applies row
        // by row.
        final String SELECTION = MediaStore.Video.VideoColumns.DATA + " NOT LIKE '" + Constant.EXCLUDED_VIDEO_DIR + "%'" +
                " AND " + MediaStore.Video.VideoColumns.MIME_TYPE + " = 'video/mp4'";


        List<CallInfo> aList = new ArrayList<CallInfo>();
        Cursor cursor = null;
        Cursor videoMagicCursor;
        try {
            CallInfo allVideo;
            // fileType 1000 puts an all-videos entry first: callerId is 0, callType the number of
            // matching videos, sessionId the localized folder name, and endTime the _ID of the
            // newest video.
            if (fileType == 1000) {
                videoMagicCursor = cr.query(baseUriForVideo, VIDEO_PROJECTION, SELECTION, null, MediaStore.Video.VideoColumns._ID + " DESC");
                if (videoMagicCursor != null && videoMagicCursor.moveToFirst()) {
                    allVideo = new CallInfo();
                    allVideo.callerId = 0;
                    allVideo.callType = videoMagicCursor.getCount();
                    allVideo.sessionId = context.getResources().getString(R.string.folder_all_video);
                    allVideo.endTime = videoMagicCursor.getLong(0);
                    allVideo.isVideo = true;
                    aList.add(allVideo);
                }
                if (videoMagicCursor != null) {
                    videoMagicCursor.close();
                }
            }

            // the closing parenthesis in the selection turns the rest into a GROUP BY clause
            cursor = cr.query(baseUri, BUCKET_PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + "!=0"
                    + ") GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_ID + " ", null,
                    MediaStore.Images.Media._ID);

            // The grouped rows are ordered by _ID ascending and read from last to first, so the
            // list runs from the bucket with the highest _ID downward. Each entry stores bucket
            // id, date added, count, name, thumb magic and _ID in the CallInfo fields below.
            if (cursor != null && cursor.moveToLast()) {
                do {
                    CallInfo callInfo = new CallInfo();
                    callInfo.callerId = cursor.getLong(0);
                    callInfo.calleeId = cursor.getLong(1);
                    callInfo.callType = cursor.getInt(2);
                    callInfo.sessionId = cursor.getString(3);
                    callInfo.startTime = cursor.getLong(4);
                    callInfo.endTime = cursor.getLong(5);
                    aList.add(callInfo);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Any exception leaves the list holding only the entries added before it.
        return aList;
    }

    public final List<Photo> getPhotosInBucket(final Context context, long bucketID) {
        final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();
        String[] selArgs = { String.valueOf(bucketID) };

        List<Photo> aList = new ArrayList<Photo>();
        Cursor cursor = null;
        try {
            // Matches the bucket exactly, newest _ID first.
            cursor = cr.query(baseUri, IMAGE_PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + " =? ", selArgs, MediaStore.Images.ImageColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Thread.interrupted() clears the interrupt flag and stops the loop, so the
                    // photos gathered so far are returned.
                    if (Thread.interrupted()) {
                        break;
                    }

                    Photo photo = new Photo();
                    photo.photoId = cursor.getLong(0);
                    photo.photoPath = cursor.getString(1);

                    aList.add(photo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aList;
    }

    public List<Photo> getImagesByPathPrefix(final Context context, final String prefix) {
        final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        List<Photo> aList = new ArrayList<Photo>();
        Cursor cursor = null;
        try {
            // There is no selection: every image row is read and the prefix test runs in Java, so
            // the cost grows with the whole library.
            cursor = cr.query(baseUri, IMAGE_PROJECTION, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (Thread.interrupted()) {
                        break;
                    }

                    Photo photo = new Photo();
                    photo.photoId = cursor.getLong(0);
                    photo.photoPath = cursor.getString(1);
                    // A row with a null path throws here; the catch ends the loop and returns the
                    // list built so far.
                    if (photo.photoPath.startsWith(prefix)) {
                        aList.add(photo);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aList;
    }

    /**
     * fetch videos from external storage
     * @param context context
     * @return list of videos
     */
    public final List<Photo> getVideoList(Context context) {
        final Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        List<Photo> aList = new ArrayList<Photo>();
        Cursor cursor = null;
        try {
            cursor = cr.query(baseUri, VIDEO_PROJECTION, null, null, MediaStore.Video.VideoColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.photoId = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.photoPath = cursor.getString(2);
                    photo.photoDuration = cursor.getLong(3);
                    // In a do-while, continue jumps to moveToNext, so excluded rows are skipped
                    // without ending the loop.
                    if (photo.photoPath.startsWith(Constant.EXCLUDED_VIDEO_DIR)) {
                        continue;
                    }
                    // Only an exact video/mp4 type is kept, and unlike in getAllVideos these
                    // entries do not set isVideo.
                    if (photo.type.equals("video/mp4")) {
                        aList.add(photo);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aList;
    }


    public List<Photo> getAllVideos(Context context) {
        final Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        List<Photo> aList = new ArrayList<Photo>();
        Cursor cursor = null;
        try {
            // Unfiltered: every video row of any MIME type or folder, newest _ID first.
            cursor = cr.query(baseUri, VIDEO_PROJECTION, null, null, MediaStore.Video.VideoColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.photoId = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.photoPath = cursor.getString(2);
                    photo.photoDuration = cursor.getLong(3);
                    photo.isVideo = true;
                    aList.add(photo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aList;
    }


    public List<Photo> getVideosByPathPrefix(final Context context, final String prefix) {
        final Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        List<Photo> aList = new ArrayList<Photo>();
        Cursor cursor = null;
        try {
            cursor = cr.query(baseUri, VIDEO_PROJECTION, null, null, MediaStore.Video.VideoColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.photoId = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.photoPath = cursor.getString(2);
                    photo.photoDuration = cursor.getLong(3);
                    photo.isVideo = true;

                    // The same full scan as getImagesByPathPrefix, filtered by path prefix in
                    // Java.
                    if (photo.photoPath.startsWith(prefix)) {
                        aList.add(photo);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return aList;
    }
}
