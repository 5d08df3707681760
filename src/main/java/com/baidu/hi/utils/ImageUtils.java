/*
 * Bundles static bitmap helpers and screen launchers for an Android image workflow. Bitmap helpers
 * decode files with a bounds-only pass followed by a sampled decode, reshape pixels through Canvas
 * masks, rotate by EXIF orientation, and write results to files; most return null or false instead
 * of throwing when memory or I/O fails. Camera, gallery and crop helpers build Intents and share
 * files through a FileProvider whose authority is the package name plus ".fileprovider"; several
 * use fixed request codes (1, 3, 4). Saving to the album runs in SaveImageTask on the AsyncTask
 * thread pool and reports the outcome through a toast chosen by a numeric result.
 */
package com.baidu.hi.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.activities.album.PhotoFolders;
import com.baidu.hi.activities.album.PreviewImageDetailsForSend;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
/**
 * 功能: 图像处理方法类
 * <p>
 */
public class ImageUtils {
    private static final String TAG = "ImageUtil";

    private static float scaleFactor = 0;

    /**
     * 获取圆角图片
     *
     * @param bitmap 原始图片
     * @param radius 圆角大小
     * @return 圆角图片
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap, float radius) {
        Bitmap out = null;
        try {
            // Output is a new ARGB_8888 bitmap of the source's size, so the corners outside the
            // rounded mask can stay transparent; the source bitmap is only read and is never
            // recycled here.
            out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            final RectF rectF = new RectF(rect);

            // avoid jagged edges
            paint.setAntiAlias(true);

            canvas.drawARGB(0, 0, 0, 0);

            // rounded rectangle
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            // SRC_IN keeps the source's pixels only where the rounded rectangle was painted, so
            // the mask's grey colour never shows; only its opaque alpha matters.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (OutOfMemoryError e) {
            // Running out of memory for the output bitmap yields null rather than an error, so
            // callers must handle a null result.
            LogUtil.e(TAG, e.toString());
            CommonUtils.runGcIfOldVm();
            out = null;
        }

        return out;
    }

    /**
     * Scales the source to a 2*radius square when needed, then masks it with the largest inscribed
     * circle; e.g. radius 40 gives an 80x80 bitmap with the circle centred at (40,40) with radius
     * 40 and transparent corners. Returns null on any exception while drawing.
     */
    public static Bitmap cropToCircle(Bitmap raw, int radius) {
        int destDIm = 2 * radius;

        if (raw.getWidth() != destDIm || raw.getHeight() != destDIm) {
            // Reassigning raw means the size reads below use the scaled copy; the caller's bitmap
            // is left as it was.
            raw = Bitmap.createScaledBitmap(raw, destDIm, destDIm, true);
        }

        Bitmap out = null;

        try {
            out = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, raw.getWidth(), raw.getHeight());

            // avoid jagged edges
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // get the biggest circle
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(raw.getWidth() / 2, raw.getHeight() / 2, raw.getWidth() / 2, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(raw, rect, rect, paint);
        } catch (Exception e) {
            out = null;
        }

        return out;
    }

    public static Bitmap createTextAvatar(long imageId, String nickname, int width,
                                          int height) {
        String imageIdStr = Long.toString(imageId);
        // Colour is picked by the last decimal digit of imageId, e.g. 1234567 picks index 7, so
        // the colour array needs an entry for every digit that can occur.
        int lastBitImageId = Integer.valueOf(imageIdStr.substring(imageIdStr.length() - 1));
        int[] topicHeaderColors = HiApplication.context.getResources().getIntArray(
                R.array.topic_header_colors);
        int defaultTextSize =
                HiApplication.context.getResources().getDimensionPixelOffset(R.dimen.f_1);

        Bitmap topicHeaderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas topicHeaderCanvas = new Canvas(topicHeaderBitmap);
        topicHeaderCanvas.drawColor(topicHeaderColors[lastBitImageId]);

        // Only the first character of the trimmed nickname is drawn; a nickname that is blank
        // after trimming makes substring throw.
        String inputText = nickname.trim().substring(0, 1);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(defaultTextSize);
        StaticLayout staticLayout = new StaticLayout(inputText, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // Text is laid out into its own strip, as tall as the StaticLayout and painted with the
        // same background colour, so pasting it onto the avatar leaves no visible edge.
        Bitmap topicHeaderTextBitmap = Bitmap.createBitmap(width, staticLayout.getHeight(),
                Bitmap.Config.RGB_565);
        Canvas topicHeaderTextCanvas = new Canvas(topicHeaderTextBitmap);
        topicHeaderTextCanvas.drawColor(topicHeaderColors[lastBitImageId]);
        staticLayout.draw(topicHeaderTextCanvas);
        // The strip goes at y = (width - stripHeight) / 2, which centres it vertically when the
        // avatar is square; e.g. width 120 and a 40-pixel strip place it at y 40.
        topicHeaderCanvas.drawBitmap(topicHeaderTextBitmap, 0,
                (width - topicHeaderTextBitmap.getHeight()) / 2, null);
        return topicHeaderBitmap;
    }

    /**
     * 缩放图片
     *
     * @param raw  原始图片
     * @param dstW 目标宽度
     * @param dstH 目标高度
     * @return 缩放后的图片
     */
    public static Bitmap scaleBitmap(Bitmap raw, int dstW, int dstH) {
        return Bitmap.createScaledBitmap(raw, dstW, dstH, true);
    }

    /**
     * 储存Bitmap到本地文件
     *
     * @param bmp       图片bmp
     * @param imagePath 图片文件路径
     * @param quality   image quality
     * @return true if save bmp to file successfully
     */
    public static boolean saveBitmap(Bitmap bmp, String imagePath, int quality, Bitmap.CompressFormat format) {
        BufferedOutputStream imageWriter = null;

        try {
            File destImage = new File(imagePath);
            // Parent folders and the file itself are prepared by FileUtil.ensureFileExists before
            // the stream opens; any exception while opening or compressing is logged and reported
            // as false.
            FileUtil.ensureFileExists(imagePath);
            imageWriter = new BufferedOutputStream(new FileOutputStream(destImage));
            // true is returned only when compress succeeds and the stream is flushed and closed.
            if (!bmp.compress(format, quality, imageWriter)) {
                return false;
            }
            imageWriter.flush();
            imageWriter.close();
            // Nulling the writer after a successful close stops the finally block from flushing
            // and closing it a second time.
            imageWriter = null;

            return true;
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        } finally {
            // Reached when compress fails or an exception interrupts writing, so the stream is
            // still closed before false is returned.
            if (imageWriter != null) {
                try {
                    imageWriter.flush();
                    imageWriter.close();
                } catch (IOException e) {
                    LogUtil.d(TAG, e.toString());
                }
            }
        }

        return false;
    }

    /**
     * Replaces any file at imagePath with a PNG of bitmap, creating missing parent folders first;
     * each failing step is only logged and the method carries on, so callers judge success by
     * checking that the file exists afterwards, as SaveImageTask does.
     */
    static void saveBitmapAsPng(Bitmap bitmap, String imagePath) {
        final File destImage = new File(imagePath);

        if (!destImage.exists()) {
            if (destImage.getParentFile() != null) {
                if (!destImage.getParentFile().mkdirs()) {
                    LogUtil.e("", "mkdir failed:" + destImage.getParentFile().getName());
                }
            }
        } else {
            // An existing file is removed so that createNewFile below starts from an empty file.
            if (!destImage.delete()) {
                LogUtil.e(TAG, "delete file failed:" + destImage.getName());
            }
        }

        try {
            if (!destImage.createNewFile()) {
                LogUtil.e(TAG, "createNewFile failed:" + destImage.getName());
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        OutputStream imageWriter = null;

        try {
            imageWriter = new FileOutputStream(destImage);
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, e.toString());
            return;
        }

        // The quality value 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageWriter);

        try {
            imageWriter.flush();
            imageWriter.close();
        } catch (IOException e) {
            LogUtil.d(TAG, e.toString());
        }

    }

    /**
     * 旋转图片到指定角度
     *
     * @param srcBitmap     需要旋转的图片
     * @param degrees       图片需要旋转到的角度
     * @return 指定角度的图片数据
     */
    public static Bitmap rotateBitmap(Bitmap srcBitmap, int degrees) {
        // A zero angle returns the very same instance without copying; only in that case does the
        // caller's bitmap stay valid.
        if (degrees != 0) {
            int w = srcBitmap.getWidth();
            int h = srcBitmap.getHeight();

            Matrix matrix = new Matrix();
            // Rotating about the centre and passing the matrix to createBitmap yields a bitmap
            // sized to the rotated bounds; e.g. 90 degrees on 400x300 gives 300x400.
            matrix.setRotate(degrees, (float) w / 2, (float) h / 2);

            Bitmap b2 = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, true);

            // The source is recycled once the rotated copy exists, so callers must drop any
            // reference to srcBitmap after a non-zero rotation.
            if (!srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }
            return b2;
        }

        return srcBitmap;
    }

    /**
     * 压缩图片
     *
     * @param photoPath    图片路径
     * @param maxDimension 大小
     */
    public static BitmapInfo loadBitmapInfo(String photoPath, int maxDimension,
                                            Bitmap.Config bitmapPreferredConfig) {
        // Returns null for an empty path, a directory, a non-positive maxDimension, an
        // out-of-memory error or an I/O error, but an empty BitmapInfo with no bitmap when the
        // file is missing, so callers can tell a missing file from a failure.
        BitmapInfo bitmapInfo = new BitmapInfo();
        File photoFile = StringUtil.isNull(photoPath) ? null : new File(photoPath);

        if (StringUtil.isNull(photoPath)) {
            return null;
        } else if (photoFile.isDirectory()) {
            return null;
        } else if (maxDimension <= 0) {
            return null;
        } else if (!photoFile.exists()) {
            return bitmapInfo;
        }

        InputStream photoInputStream = null;
        try {
            photoInputStream = new FileInputStream(photoFile);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // First pass reads only the header to fill outWidth and outHeight without allocating
            // pixels; it consumes the stream, hence the close and reopen below.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(photoInputStream, null, decodeOptions);
            photoInputStream.close();
            // small version
            bitmapInfo.image_width = decodeOptions.outWidth;
            bitmapInfo.image_height = decodeOptions.outHeight;
            photoInputStream = new FileInputStream(photoFile);

            // Scaling only starts when the longer side exceeds maxDimension; smaller images are
            // decoded at full size.
            if (Math.max(bitmapInfo.image_width, bitmapInfo.image_height) > maxDimension) {
                int scaleFactor = 1;
                long dimensionSize = bitmapInfo.image_width * bitmapInfo.image_height;

                // Loop finds the smallest factor whose square brings the pixel count to
                // maxDimension squared or below, then steps back by one so the decode stays at
                // least that large; e.g. 4000x3000 with maxDimension 1000 stops at 4 and decodes
                // with inSampleSize 3, which the platform decoder may round down to a power of
                // two.
                while (dimensionSize * (1 / Math.pow(scaleFactor, 2)) > (maxDimension * maxDimension)) {
                    scaleFactor++;
                }

                // When the pixel count is already within maxDimension squared, e.g. a 2000x10
                // strip with maxDimension 1000, the loop never runs and the full image is decoded
                // before the resize below.
                if (scaleFactor > 1) {
                    scaleFactor--;
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inPreferredConfig = bitmapPreferredConfig;
                    decodeOptions.inPurgeable = true;
                    decodeOptions.inInputShareable = true;
                    decodeOptions.inSampleSize = scaleFactor;

                    bitmapInfo.bitmap = BitmapFactory.decodeStream(photoInputStream, null, decodeOptions);
                } else {
                    bitmapInfo.bitmap = BitmapFactory.decodeStream(photoInputStream);
                }

                // Whatever the sampled size, the bitmap is then resized so its longer side equals
                // maxDimension, keeping the aspect ratio; e.g. a decoded 1000x750 bitmap with
                // maxDimension 800 becomes 800x600, while image_width and image_height keep the
                // decoded size, not the final one.
                if (bitmapInfo.bitmap != null) {
                    bitmapInfo.image_width = bitmapInfo.bitmap.getWidth();
                    bitmapInfo.image_height = bitmapInfo.bitmap.getHeight();

                    double newHeight;
                    double newWidth;

                    if (bitmapInfo.image_height > bitmapInfo.image_width) {
                        newHeight = maxDimension;
                        newWidth = (newHeight / bitmapInfo.image_height) * bitmapInfo.image_width;
                    } else {
                        newWidth = maxDimension;
                        newHeight = (newWidth / bitmapInfo.image_width) * bitmapInfo.image_height;
                    }

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapInfo.bitmap,
                            (int) newWidth,
                            (int) newHeight,
                            true);

                    bitmapInfo.bitmap.recycle();
                    bitmapInfo.bitmap = scaledBitmap;

                    CommonUtils.runGcIfOldVm();
                }
            } else {
                bitmapInfo.bitmap = BitmapFactory.decodeStream(photoInputStream);
            }

            photoInputStream.close();
        } catch (OutOfMemoryError err) {
            bitmapInfo = null;

            LogUtil.d(TAG, err.toString());
            CommonUtils.runGcIfOldVm();
        } catch (IOException ex) {
            bitmapInfo = null;
            LogUtil.d(TAG, ex.toString());
        } finally {
            // closeQuietly covers the paths where an error left the second stream open.
            IoUtils.closeQuietly(photoInputStream);
        }

        return bitmapInfo;
    }

    /**
     * 获取压缩的Bitmap
     *
     * @param bitmapPath     本地路径
     * @param inSampleSize Shrink the bitmap using inSampleSize
     * @return 已经被压缩的Bitmap
     */
    public static Bitmap decodeSampledBitmap(String bitmapPath, int inSampleSize) {
        // Decodes in a single pass with the caller's sample size and RGB_565 (two bytes per
        // pixel); e.g. inSampleSize 2 on 4000x3000 yields 2000x1500. A missing file, a file that
        // cannot be opened or an out-of-memory error all give null.
        Bitmap decodedBitmap = null;
        File bitmapFile = new File(bitmapPath);

        if (!bitmapFile.exists()) {
            return null;       //no such file exists
        }

        InputStream bitmapInputStream = null;

        try {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            bitmapInputStream = new FileInputStream(bitmapFile);

            decodedBitmap = BitmapFactory.decodeStream(bitmapInputStream, null,
                    decodeOptions);
        } catch (FileNotFoundException fileNotFound) {
            LogUtil.d(TAG, fileNotFound.toString());
        } catch (OutOfMemoryError err) {
            LogUtil.d(TAG, err.toString());
            CommonUtils.runGcIfOldVm();
        } finally {
            try {
                if (bitmapInputStream != null) {
                    bitmapInputStream.close();
                }
            } catch (Exception ignored) {
                LogUtil.d(TAG, ignored.toString());
            }
        }

        return decodedBitmap;
    }

    /**
     * 加载本地图片，并将图片旋转给定的角度
     *
     * @param bitmapPath   本地图片路径
     * @param maxDimension 图片最大长边
     * @param rotate       是否需要旋转
     * @return 旋转并限宽后的Bitmap
     */
    public static Bitmap loadRotatedBitmap(String bitmapPath, int maxDimension,
                                           boolean rotate) {
        // EXIF is read from the file before decoding because the decoded Bitmap carries no
        // orientation; with rotate false the image is returned as stored.
        int rotation = 0;

        if (rotate) {
            rotation = readExifRotation(bitmapPath);
        }

        // Decoding goes through loadScaledBitmap, so its pixel-count limit applies; rotateBitmap
        // then recycles the scaled bitmap and returns the rotated copy.
        Bitmap scaledBitmap = loadScaledBitmap(bitmapPath, maxDimension, Bitmap.Config.RGB_565);

        if (scaledBitmap != null) {
            if (rotation == 0) {
                return scaledBitmap;
            } else {
                return rotateBitmap(scaledBitmap, rotation);
            }
        }

        return null;
    }

    /**
     * 生成一个当前系统时间完整描述的图片文件名称
     *
     * @return 文件名称
     */
    public static String getFileName() {
        // Produces a timestamped .jpg name and, because save is true, also stores it in the
        // internal file imageFileName.txt.
        return createTimestampFileName(true, null);
    }

    public static String createTimestampFileName(boolean save, String imageType) {
        Date date = new Date();
        // The pattern gives 14 digits down to the second, so two calls within the same second with
        // the same type produce the same name; with no type the name ends in .jpg, 18 characters
        // in all.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String fileName = sdf.format(date)
                + ((imageType == null) || (imageType.length() == 0) ? ".jpg" : "." + imageType);

        if (fileName.length() <= 4) {        //文件后缀名都没有
            fileName = "temp.jpg";
        } else {
            if (save) {
                FileUtil.writeInternalFile("imageFileName.txt", fileName,
                        HiApplication.context);
                LogUtil.i(TAG, "fileName::" + fileName);
            }
        }

        return fileName;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapByteCount(Bitmap bitmap) {
        // Size is row stride times height, so any row padding is counted; e.g. 100x50 in ARGB_8888
        // with 400 bytes per row gives 20,000 bytes.
        int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
        return byteCount;
    }

    /**
     * 打开系统相机
     * 注意:该API请不要直接调用,请调用takePhotoWithPermission
     *
     * @param activity   上下文
     * @param fileName  图片文件名，DEFAULT_IMG_PATH + fileName
     * @param resultCode 拍照完成后回调resultCode
     */
    static void startCameraCapture(final Activity activity, final String fileName, int resultCode) {
        // A null activity returns silently, and no result will ever arrive for resultCode.
        if (activity == null) {
            return;
        }
        Camera camera = null;
        try {
            // Opening the camera and releasing it at once probes whether it can be opened; if that
            // throws, a toast is shown and no intent starts. The finally block releases it on
            // every path, so the camera app launched below can take it.
            camera = Camera.open();
        } catch (Exception e) {
            Toast.makeText(activity.getBaseContext(), R.string.camera_cannot_open, Toast.LENGTH_LONG).show();
            return;
        } finally {
            if (camera != null) {
                try {
                    camera.release();
                } catch (Exception e) {
                    LogUtil.e("", "Exception", e);
                }
            }
        }
        // Camera.open returns null rather than throwing when there is no back-facing camera, so
        // this feature check catches devices that the probe let through.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // camera available
        } else {
            // no camera on this device
            Toast.makeText(activity.getBaseContext(), R.string.camera_cannot_open, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            File path = new File(Constant.DEFAULT_IMG_PATH + fileName);
            // The output file is exposed as a content Uri through the FileProvider, and the grant
            // flag lets the camera app reach it; the photo is written to DEFAULT_IMG_PATH +
            // fileName.
            Uri imagepath = FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider", path);
            Intent cameraintent = new Intent();
            cameraintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraintent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            //将拍照结果保存至photo_file的Uri中,在新页面获取该Uri
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, imagepath);
            activity.startActivityForResult(cameraintent, resultCode);
        } catch (Exception ex) {
            // Any failure building the Uri or starting the activity, such as a path outside the
            // provider's configured roots or no app handling the capture action, ends in the same
            // toast.
            Toast.makeText(activity.getBaseContext(),
                    R.string.camera_cannot_open, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 打开系统相机
     *
     * @param activity 上下文
     * @param fileName 图片文件名，DEFAULT_IMG_PATH + fileName
     */
    public static void takePhoto(final Activity activity, final String fileName) {
        // Uses request code 1, so the result arrives in onActivityResult with requestCode 1.
        takePhotoWithPermission(activity, fileName, 1);
    }

    /**
     * 打开系统相机
     *
     * @param activity   上下文
     * @param fileName   图片文件名，DEFAULT_IMG_PATH + fileName
     * @param resultCode 拍照完成后回调resultCode
     */
    public static void takePhotoWithPermission(final Activity activity, final String fileName, final int resultCode) {
        // The camera only starts once the permission is granted; a denial does nothing, so no
        // result or message reaches the caller.
        PermissionRequester.RequestBuilder.with(activity).camera()
                .withCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode, List<String> permissions, Object[] extras) {
                        startCameraCapture(activity, fileName, resultCode);
                    }

                    @Override
                    public void onPermissionDenied(int requestCode, List<String> deniedPermissions,
                                                   Object[] extras, boolean[] rationaleList) {
                    }
                }).setCallbackOnMain(false).check();
    }


    /**
     * 打开相册
     *
     * @param activity     上下文
     * @param maxCount    最多能选几张
     * @param photoType   表示是选择一般照片，还是发送表情或者聊天表情；或者头像设置照片
     * @param fromClassName 来源的名字
     */
    public static void openPhotoFolders(final Activity activity, int maxCount, int photoType, String fromClassName) {
        // PhotoFolders reads these extras by key, so the key strings must match what it expects;
        // "from_class_name" names the screen that opened the album.
        Intent intent = new Intent(activity, PhotoFolders.class);
        intent.putExtra("from_class_name", fromClassName);
        intent.putExtra("select_max_count", maxCount);
        intent.putExtra("select_image_type", photoType);

        activity.startActivity(intent);
    }

    /**
     * 打开相册
     *
     * @param activity     上下文
     * @param maxCount    最多能选几张
     * @param photoType   表示是选择一般照片，还是发送表情或者聊天表情；或者头像设置照片
     * @param fromClassName 来源的名字
     * @param accept        传给相册页面的"accept"列表
     */
    public static void openPhotoFoldersWithAccept(final Activity activity, int maxCount, int photoType, String fromClassName, List<String> accept) {
        Intent intent = new Intent(activity, PhotoFolders.class);
        intent.putExtra("from_class_name", fromClassName);
        intent.putExtra("select_max_count", maxCount);
        intent.putExtra("select_image_type", photoType);
        // The cast requires accept to be an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putStringArrayListExtra("accept", (ArrayList<String>) accept);
        activity.startActivity(intent);
    }

    /**
     * 打开相册
     *
     * @param context       上下文
     * @param fromClassName 来源的名字
     */
    public static void openPhotoFoldersFromContext(Context context, String fromClassName) {
        Intent intent = new Intent(context, PhotoFolders.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity, such as the application context; selection is fixed to one picture of type
        // 1.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_class_name", fromClassName);
        intent.putExtra("select_max_count", 1);
        intent.putExtra("select_image_type", 1);

        context.startActivity(intent);
    }

    public static void pickImageFromGallery(Activity activity) {
        LogUtil.i("ChatAlbum", "buttonChatAlbumClick::startFilesPhoto::PHOTOZOOM:");
        // 启动从文件中获取照片的activity
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Request code 3 marks the picked image when it comes back through onActivityResult.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Handler of cropping the given image
     *
     * @param inputFilePath  输入图片路径
     * @param outputFileName 输出图片名称
     * @param activity
     */
    public static void startPhotoCropFromFile(String inputFilePath, String outputFileName, Activity activity) {
        File path = new File(inputFilePath);
        // The input path must lie under a root configured for the FileProvider, otherwise
        // getUriForFile throws IllegalArgumentException, which propagates to the caller.
        Uri imagepath = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", path);
        startPhotoCrop(imagepath, outputFileName, activity);
    }

    /**
     * Handler of cropping the given image
     *
     * @param inputFileUri   输入图片路径
     * @param outputFileName 输出图片名称
     * @param activity
     */
    public static void startPhotoCrop(Uri inputFileUri, String outputFileName, Activity activity) {
        // file: Uris are turned into content Uris because newer Android releases throw
        // FileUriExposedException when a file: Uri is handed to another app through an Intent;
        // other schemes pass unchanged.
        if ("file".equals(inputFileUri.getScheme())) {
            // file Uri 转为 FileProvider Uri
            if (inputFileUri.getPath() == null) {
                LogUtil.w(TAG, "startPhotoZoom inputUri.getPath is nulll");
                return;
            }
            File path = new File(inputFileUri.getPath());
            inputFileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", path);
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixel = dm.widthPixels;
        // 启动裁剪图片的activity
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(inputFileUri, "image/*");
        intent.putExtra("crop", "true");
        // 宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 宽高的大小
        intent.putExtra("outputX", widthPixel / 2);
        intent.putExtra("outputY", widthPixel / 2);
        // return-data false asks the crop app to write to EXTRA_OUTPUT instead of returning a
        // bitmap inside the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);          //去掉黑边
        // The output stays a file: Uri under CROP_IMG_PATH + outputFileName, unlike the content
        // Uri used for the input.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.CROP_IMG_PATH + outputFileName)));
        try {
            // Request code 4; if no activity handles the crop action, the
            // ActivityNotFoundException, a RuntimeException, is logged and nothing else happens.
            activity.startActivityForResult(intent, 4);
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "", e);
        }
    }

    /**
     * 打开相册，并且可以限制选择人脸数量
     *
     * @param activity        上下文
     * @param faceCount      人脸的数量
     * @param maxCount       最多能选几张
     * @param photoType      表示是选择一般照片，还是发送表情或者聊天表情；或者头像设置照片
     * @param fromClassName   来源的名字
     */
    public static void openPhotoFoldersWithFaceCount(final Activity activity, int faceCount, int maxCount, int photoType,
                                                     String fromClassName) {
        Intent intent = new Intent(activity, PhotoFolders.class);
        intent.putExtra("from_class_name", fromClassName);
        // select_custom_face_count carries the face limit alongside the usual album extras.
        intent.putExtra("select_custom_face_count", faceCount);
        intent.putExtra("select_max_count", maxCount);
        intent.putExtra("select_image_type", photoType);

        activity.startActivity(intent);
    }

    /**
     * 打开相册
     *
     * @param activity             上下文
     * @param maxCount            最多能选几张
     * @param fromClassName        来源的名字
     * @param showOriginalMenuItem 是否显示 原图菜单按钮
     */
    public static void openPhotoFoldersWithOriginal(final Activity activity, int maxCount, String fromClassName, boolean showOriginalMenuItem) {
        Intent intent = new Intent(activity, PhotoFolders.class);
        intent.putExtra("from_class_name", fromClassName);
        // KEY_SHOW_ORIGINAL_MENU tells the album whether to show its original-image option, and
        // the image type is fixed to 3.
        intent.putExtra("KEY_SHOW_ORIGINAL_MENU", showOriginalMenuItem);
        intent.putExtra("select_max_count", maxCount);
        intent.putExtra("select_image_type", 3);

        activity.startActivity(intent);
    }

    /**
     * 保存图片至本地相册
     */
    public static void saveImageToAlbum(final String filePath) {
        // The task sits in a one-element array so the dialog callbacks, which can only capture
        // effectively final variables, can replace it with a task that clears the marker file.
        final SaveImageTask[] task = {new SaveImageTask(filePath, false)};
        // When the NO_MEDIA_FILE marker exists, a dialog asks first; otherwise the save starts at
        // once.
        if (FileUtil.fileExists(Constant.NO_MEDIA_FILE)) {
            DialogLogic.getInstance().showTwoButtonDialog(HiApplication.context.getString(R.string.title_dialog_title),
                    HiApplication.context.getString(R.string.picture_saved_with_no_media),
                    HiApplication.context.getString(R.string.button_cancel),
                    HiApplication.context.getString(R.string.button_confirm), new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            // The left button, labelled cancel, still saves, but with
                            // clearAfterSave true, so the marker file is deleted after a
                            // successful copy.
                            task[0] = new SaveImageTask(filePath, true);
                            if (task[0].getStatus() != AsyncTask.Status.RUNNING) {
                                executeTask(task[0]);
                            }
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            // The right button, labelled confirm, saves with the original task,
                            // which leaves the marker in place.
                            if (task[0].getStatus() != AsyncTask.Status.RUNNING) {
                                executeTask(task[0]);
                            }
                            return true;
                        }
                    });
        } else {
            if (task[0].getStatus() != AsyncTask.Status.RUNNING) {
                executeTask(task[0]);
            }
        }
    }

    static void executeTask(AsyncTask<String, Integer, Integer> task) {
        // THREAD_POOL_EXECUTOR lets saves run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the source path and whether to delete the NO_MEDIA_FILE marker after a copy; the work
     * runs in doInBackground and the toast in onPostExecute.
     */
    static class SaveImageTask extends AsyncTask<String, Integer, Integer> {
        private final String filePath;
        private final boolean clearAfterSave;
        private final boolean resultFlag = true;

        SaveImageTask(String filePath, boolean clearAfterSave) {
            this.filePath = filePath;
            this.clearAfterSave = clearAfterSave;
        }

        protected Integer saveInBackground(String... params) {    //1, 失败; 2, 已保存到相册; 3, 文件不存在
            // Stripping HEAD_ICON_PATH and splitting on dots leaves the base name in tag[0]; e.g.
            // HEAD_ICON_PATH + "abc.png" gives "abc", and a path equal to HEAD_ICON_PATH gives an
            // empty name.
            String[] tag = filePath.replace(Constant.HEAD_ICON_PATH, "").
                    split("\\.");
            File file = new File(filePath);
            // A missing file or an empty name falls back to bundled head icons: a known hash maps
            // to its drawable, an empty name to the default online icon, and any other name is
            // reported as missing (3).
            if (!file.exists() || tag[0].isEmpty()) {
                Bitmap bitmap;
                if (HeaderDrawableLookup.containsHeaderHash(tag[0])) {
                    Integer headerId = HeaderDrawableLookup.getHeaderDrawable(tag[0]);
                    BitmapDrawable bitDraw = ((BitmapDrawable)
                            HiApplication.context.getResources().getDrawable(headerId));
                    // Copying into a new ARGB_8888 bitmap keeps the shared resource bitmap intact,
                    // since the copy is recycled after saving.
                    bitmap = bitDraw.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                } else if (tag[0].isEmpty()) {
                    BitmapDrawable bitDraw = ((BitmapDrawable)
                            HiApplication.context.getResources().getDrawable(R.drawable.default_headicon_online));
                    bitmap = bitDraw.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    return 3;
                }
                if (bitmap == null) {
                    return 1;
                }
                // The icon is written as PNG under DEFAULT_IMG_PATH with a timestamp name; because
                // saveBitmapAsPng returns nothing, success is judged by the file existing
                // afterwards.
                String destImagePath = Constant.DEFAULT_IMG_PATH + ImageUtils.createTimestampFileName(false, "png");
                ImageUtils.saveBitmapAsPng(bitmap, destImagePath);
                bitmap.recycle();
                if (new File(destImagePath).exists()) {
                    // The media-scanner broadcast asks the system to index the new file so it
                    // shows up in the gallery.
                    HiApplication.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + destImagePath)));
                } else {
                    return 1;
                }
                return 2;
            }

            try {
                // Files outside PUBLIC_IMG_PATH are copied into DEFAULT_IMG_PATH under a timestamp
                // name; files already inside it only need scanning.
                if (!filePath.startsWith(Constant.PUBLIC_IMG_PATH)) {
                    String extension = FileUtil.getFileExtension(filePath);
                    // With no extension in the path, the type is detected from the file contents
                    // so the copy gets a fitting suffix.
                    if (extension == null) {
                        extension = FileTypeDetector.getFileType(file);
                    }

                    String destImagePath = Constant.DEFAULT_IMG_PATH + ImageUtils.createTimestampFileName(false, extension);

                    // copyToPath reports success with 1; any other value counts as failure.
                    if (ImageCompressor.copyToPath(filePath, destImagePath) != 1) {
                        return 1;
                    } else {
                        // Only this copy branch honours clearAfterSave; the head-icon and
                        // already-public branches never delete the marker.
                        if (clearAfterSave) {
                            FileUtil.deleteFileIfExists(Constant.NO_MEDIA_FILE);
                        }

                        HiApplication.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + destImagePath)));

                        return 2;
                    }
                } else {
                    HiApplication.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + filePath)));

                    return 2;
                }
            } catch (OutOfMemoryError err) {
                // Running out of memory in the copy branch maps to the failure result instead of
                // ending the worker.
                err.printStackTrace();
                return 1;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread, where showing a toast is allowed.
            showResultToast(result);

        }

        protected void showResultToast(Integer result) {
            // Values other than 1, 2 and 3 show nothing.
            switch (result) {
                case 1:
                    CommonUtils.showReusableToast(R.string.picture_saved_to_photo_error);

                    break;

                case 2:
                    CommonUtils.showReusableToast(R.string.picture_already_saved_to_photo);
                    break;

                case 3:
                    CommonUtils.showReusableToast(R.string.picture_not_existed);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 读取图片Exif信息中的旋转角度
     */
    public static int readExifRotation(String bitmapPath) {
        // Only the three pure rotation tags map to angles; mirrored orientations, a missing tag
        // and an unreadable file all give 0, so the image is then used as stored.
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(bitmapPath);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (ori) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

    public static void writeExifRotation(String bitmapPath, int rotation) {

        // A zero angle returns at once, and any angle other than 90, 180 or 270 leaves ori at 0 so
        // nothing is written; saveAttributes rewrites the file in place, and an IOException is
        // printed and swallowed.
        if (rotation == 0) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(bitmapPath);

            int ori = 0;

            switch (rotation) {
                case 90:
                    ori = ExifInterface.ORIENTATION_ROTATE_90;
                    break;

                case 180:
                    ori = ExifInterface.ORIENTATION_ROTATE_180;
                    break;

                case 270:
                    ori = ExifInterface.ORIENTATION_ROTATE_270;
                    break;

                default:
                    break;
            }

            if (ori != 0) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ori));
                exif.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开预览图
     * @param activity             上下文
     * @param selectedPhotos        已选择图片路径
     * @param fromWhere            来源
     * @param requestCode          requestCode
     */
    public static void previewImageForSend(Activity activity,String selectedPhotos,String fromWhere,int requestCode) {
        // The single chosen path is wrapped as a checked, camera-sourced Photo so the preview
        // screen treats it as ready to send.
        Photo[] array = {new Photo()};
        array[0].photoPath = selectedPhotos;
        array[0].isChecked = true;
        array[0].isFromCamera = true;
        Intent intent = new Intent(activity, PreviewImageDetailsForSend.class);
        // The photo array travels through PhotoCache, not the Intent, keyed by this Intent's
        // hashCode; the same key goes in key_images_array_id so the preview screen can look it up.
        PhotoCache.putPhotos(intent.hashCode(), array);
        intent.putExtra("key_images_array_id", intent.hashCode());
        intent.putExtra("key_images_isfullimage", false);
        intent.putExtra("from_class_name", fromWhere);
        activity.startActivityForResult(intent,requestCode);
    }


    /**
     * 加载本地图片，需要指定最大高宽
     *
     * @param bitmapPath                 本地路径
     * @param maxDimension             最大尺寸
     * @param decodeBitmapPreferConfig 加载Bitmap的Bitmap.Config
     * @return Bitmap
     */
    public static Bitmap loadScaledBitmap(String bitmapPath, int maxDimension,
                                          Bitmap.Config decodeBitmapPreferConfig) {
        // Unlike loadBitmapInfo, the limit here is on total pixels (maxDimension squared) rather
        // than the longer side, and there is no final resize, so one side of the result may still
        // exceed maxDimension.
        Bitmap rtnBmp = null;

        if (StringUtil.isNull(bitmapPath)) {
            return null;
        }

        File inFile = new File(bitmapPath);

        if (inFile.isDirectory()) {
            return null;
        } else if (!inFile.exists()) {
            return null;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(inFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Same two-pass read as loadBitmapInfo: the header pass consumes the stream, so a
            // fresh one is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);

            in.close();

            // small version
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            in = new FileInputStream(inFile);

            long totalPixels = imageWidth * imageHeight;

            // e.g. 3000x2000 with maxDimension 1000: 6,000,000 pixels, the loop stops at 3
            // (666,666 pixels) and the decode uses inSampleSize 2.
            if (totalPixels > (maxDimension * maxDimension)) {
                int scaleFactor = 1;

                while (totalPixels * (1 / Math.pow(scaleFactor, 2)) > (maxDimension * maxDimension)) {
                    scaleFactor++;
                }

                if (scaleFactor > 1) {
                    scaleFactor--;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = decodeBitmapPreferConfig;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inSampleSize = scaleFactor;

                    rtnBmp = BitmapFactory.decodeStream(in, null, options);
                } else {
                    rtnBmp = BitmapFactory.decodeStream(in);
                }

                CommonUtils.runGcIfOldVm();
            } else {
                rtnBmp = BitmapFactory.decodeStream(in);
            }

            in.close();
        } catch (OutOfMemoryError err) {
            // Errors give null, and closeQuietly then covers a stream left open by the failure.
            rtnBmp = null;
            LogUtil.e(TAG, err.toString());
            CommonUtils.runGcIfOldVm();
        } catch (IOException ioException) {
            rtnBmp = null;
            LogUtil.e(TAG, ioException.toString());
        } finally {
            IoUtils.closeQuietly(in);
        }

        return rtnBmp;
    }

    /**
     * 回收Bitmap，防止oom
     *
     * @param bitmap bitmap
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped, so repeated calls on the same bitmap do
        // nothing more.
        if ((bitmap != null) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 判断摄像头是否可用
     *
     * @param context 上下文
     * @return true表示摄像头可用，false表示不可用
     */
    public static boolean isCameraAvailable(final Context context) {
        // 先判断app是否有相机权限
        if (!PermissionRequester.hasCameraPermission(context)) { // 主动申请权限
            // 先发起权限申请
            PermissionRequester.RequestBuilder.with(context instanceof Activity ? (Activity) context :
                    BaseBridgeActivity.getTopActivity()).camera().withCallback(null).setCallbackOnMain(true).check();
            // Without the permission, a request is started and false is returned at once; with a
            // null callback the caller learns nothing of the user's answer and must call again
            // later. A non-Activity context falls back to the top activity from
            // BaseBridgeActivity.
            return false;
        } else {
            Camera cam = null;
            try {
                // Same open-and-release probe as startCameraCapture: an exception shows a toast
                // and gives false, while a null result from Camera.open falls through to the
                // feature check below.
                cam = Camera.open();
            } catch (Exception e) {
                Toast.makeText(context, R.string.camera_cannot_open, Toast.LENGTH_LONG).show();
                return false;
            } finally {
                if (cam != null) {
                    try {
                        cam.release();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "isCameraEnable.release", e);
                    }
                }
            }

            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // camera available
            } else {
                // no camera on this device
                Toast.makeText(context, R.string.camera_cannot_open, Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }

    }

    public abstract static class GenericHolder<T> {
    }

    public static int getBufferSize(boolean largest) {
        return 10 * 1024;
    }

    public static int getDefaultInSampleSize() {
        // Sample size 2 as inSampleSize halves width and height, leaving a quarter of the pixels.
        return 2;
    }
    
    /**
     * 屏幕截图
     *
     * @param activity 上下文
     * @return Bitmap
     */
    private static Bitmap captureScreenshot(Activity activity) {
        Bitmap bitmap = null;
        try {
            // Captures the first child of the window's decor view through its drawing cache, then
            // crops to display width by display height minus the status bar height; any exception,
            // such as a missing status_bar_height resource or a cache smaller than that crop,
            // gives null.
            View view = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            view.setDrawingCacheEnabled(true);
            bitmap = view.getDrawingCache();
            int screenHeightId = activity.getResources().
                    getIdentifier("status_bar_height", "dimen",
                            "android");
            int statusBarHeight = activity.getResources().
                    getDimensionPixelSize(screenHeightId);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height - statusBarHeight);
            // The drawing cache is switched off and destroyed only after the crop has been taken
            // from it.
            view.setDrawingCacheEnabled(false);
            view.destroyDrawingCache();
        }catch (Exception e){
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 截图并且模糊
     *
     * @param activity 上下文
     * @return byte[]
     */
    public static byte[] getScreenshotBytes(Activity activity) {
        byte[] contentArray = null;
        Bitmap screeenshotBitmap = captureScreenshot(activity);
        if (screeenshotBitmap != null) {
            // Shrinking each side to a tenth cuts the pixel count a hundredfold before blurring;
            // e.g. a 1080x1800 capture becomes 108x180, then StackBlur with radius 5 and PNG
            // encoding give the returned bytes, or null when the capture or the blur fails.
            Bitmap bitmapSmall = Bitmap.createScaledBitmap(screeenshotBitmap,
                    screeenshotBitmap.getWidth() / 10,
                    screeenshotBitmap.getHeight() / 10, false);
            Bitmap blurredScreenShotBitmap = StackBlur.blur(bitmapSmall, 5, true);
            if (blurredScreenShotBitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                blurredScreenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                contentArray = baos.toByteArray();
            }
        }
        return contentArray;
    }

    /**
     * 资源 resId 的图片
     */
    public static Drawable getDrawable(Context context, int resId) {
        // ContextCompat chooses the lookup suited to the running platform version.
        return ContextCompat.getDrawable(context, resId);
    }
}
