/*
 * Compresses, scales and copies local image files for sending and caching chat pictures, and
 * reports each outcome as an integer code where 1 means success and other values name a failure
 * that showError turns into a toast. The public entry points chain the helpers:
 * compressWithSizeLimit decodes at reduced size through compressFileAdaptive and renames the
 * output after the MD5 of its bytes, compressToWebp makes thumbnails from that output, and
 * compressToJpegFile or copyToPath produces the full-size copy. Failure paths recycle the decoded
 * bitmap, while isFixBase hands a successful bitmap back in the result for the caller to own.
 * compressWithSizeLimit and compressToJpegFile are static synchronized, so they run one at a time
 * on the class lock.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompressor {

    /**
     * Receives the final code and result of a compress or thumbnail job; generateLargeThumb and
     * generateSmallThumb pass a null result even on success.
     */
    public static interface CompressCallback {
        public void onResult(int resultCode, ImageCompressedResult result);
    }

    /**
     * Writes a WebP thumbnail to THUMB_DIR under the given md5 at the loader's base size and
     * quality, then a second, tiny one built from that thumbnail rather than from the source, so
     * the tiny step depends on the first having written its file. Only the first result is
     * returned and toasted on error; the tiny thumbnail's outcome never changes it.
     */
    public static ImageCompressedResult createThumb(String srcPath, String md5) {

        String outThumbPath = Constant.THUMB_DIR + md5;
        int baseSize = ImageLoader2.getInstance().getBaseSize();
        ImageCompressedResult result1 = compressToWebp(srcPath, outThumbPath, baseSize,
                Bitmap.Config.RGB_565, ImageLoader2.getInstance().getJpegQuality(), true, false, null, false);
        result1.md5 = md5;
        showError(result1.result);

        String outTinyThumbPath = Constant.TINY_THUMB_DIR + md5;
        // Fixed base size for the tiny thumbnail, encoded at quality 10 without keeping the bitmap
        // (isFixBase false).
        int tinyBaseSize = 180;
        ImageCompressedResult result2 = compressToWebp(outThumbPath, outTinyThumbPath, tinyBaseSize,
                Bitmap.Config.RGB_565, 10, false, false, null, false);
        // A tiny thumbnail over 3072 bytes (3 KB) is treated as unusable: it is logged and
        // deleted, and the caller still gets result1 untouched.
        if (result2 != null && result2.result == 1
                && new File(result2.path).exists() && (new File(result2.path).length() > 3072)) {
            LogUtil.e("FileManager", "MsgSender::createTinyThumbImageFile is fail. ");
            FileUtil.deleteFileIfExists(result2.path);
        }

        return result1;
    }

    /**
     * Produces the upload copy: first a compressed image in COMPRESSED_IMAGE_DIR named by content
     * MD5, then, when isEuqalRatioCompress is set, a full-size image in XLARGE_IMAGE_DIR. The
     * full-size step re-encodes sources of 8 MiB (8 * 1024 * 1024 bytes) or more as JPEG with base
     * 2500 and renames them by content, and copies smaller sources byte for byte under the
     * caller's md5, reusing fileSize as the recorded size.
     */
    public static ImageCompressedResult compressForUpload(String srcPath, String md5, boolean isEuqalRatioCompress, long fileSize) {
        ImageCompressedResult result1 = compressWithSizeLimit(srcPath, Constant.COMPRESSED_IMAGE_DIR, md5,
                1024 * 1024, Bitmap.Config.ARGB_8888, false, true, false);

        // The full-size step runs only after the compressed image succeeded, so a failure there is
        // returned as is.
        if (result1.result == 1 && isEuqalRatioCompress) {
            if (fileSize >= 8 * 1024 * 1024) {
                ImageCompressedResult result2 = compressToJpegFile(srcPath, Constant.XLARGE_IMAGE_DIR, md5,
                        2500, 8 * 1024 * 1024, Bitmap.Config.RGB_565, 100, false, true, true);
                if (result2.result == 1) {
                    result1.isFullImage = true;
                    result1.xlargeMd5 = result2.md5;
                    result1.xlargeSize = result2.size;
                } else {
                    LogUtil.e("FileManager", "MsgSender::compress xlager fail. " + result2.result);
                    // The full-size failure code replaces the earlier success, so the caller sees
                    // the whole upload as failed although the compressed file was written.
                    result1.result = result2.result;
                    result1.isFullImage = false;
                }
            } else {
                // copyToPath's code becomes the overall result, and the flags below are set
                // whatever it returns, so callers must check result before trusting isFullImage.
                result1.result = copyToPath(srcPath, Constant.XLARGE_IMAGE_DIR + md5);
                result1.isFullImage = true;
                result1.xlargeMd5 = md5;
                result1.xlargeSize = fileSize;
            }
        }
        return result1;
    }

    /**
     * Compresses the source, then makes a WebP thumbnail from the compressed file and returns the
     * thumbnail's result, which carries the kept bitmap since isFixBase is true. If the first step
     * fails its result is returned instead; any failure is toasted.
     */
    public static ImageCompressedResult compressToCache(final String srcPath, String md5) {
        ImageCompressedResult result1 = compressWithSizeLimit(srcPath, Constant.COMPRESSED_IMAGE_DIR, md5,
                1024 * 1024, Bitmap.Config.ARGB_8888, false, true, false);

        final ImageCompressedResult result2;
        if (result1.result == 1) {
            // The thumbnail reads COMPRESSED_IMAGE_DIR plus the content-MD5 name, which exists
            // only after compressWithSizeLimit renamed its output.
            result2 = compressToWebp(Constant.COMPRESSED_IMAGE_DIR + result1.md5,
                    Constant.THUMB_DIR + result1.md5,
                    ImageLoader2.getInstance().getBaseSize(),
                    Bitmap.Config.RGB_565, ImageLoader2.getInstance().getJpegQuality(), true, false, null, true);
            if (result2.result == 1) {
                // compressToWebp with isRenameByMd5 false leaves md5 unset, so the content name
                // from the first step is copied over for the caller.
                result2.md5 = result1.md5;
            }
        } else {
            result2 = result1;
        }

        if (result2.result != 1) {
            showError(result2.result);
        }

        return result2;
    }

    /**
     * Runs the compressToCache steps followed by the compressForUpload full-size step and delivers
     * the outcome through cb on the calling thread. Unlike those two, the toast is shown only when
     * showError is set. The full-size step uses the caller's md5, not the content MD5 of the
     * compressed file.
     */
    public static void compressWithCallback(final boolean isEuqalRatioCompress, final long fileSize,
            final boolean showError, final String srcPath, final String md5, final CompressCallback cb) {
        ImageCompressedResult result1 = compressWithSizeLimit(srcPath, Constant.COMPRESSED_IMAGE_DIR, md5,
                1024 * 1024, Bitmap.Config.ARGB_8888, false, true, false);

        ImageCompressedResult result4;
        if (result1.result == 1) {
            final ImageCompressedResult result2 = compressToWebp(Constant.COMPRESSED_IMAGE_DIR + result1.md5,
                    Constant.THUMB_DIR + result1.md5,
                    ImageLoader2.getInstance().getBaseSize(),
                    Bitmap.Config.RGB_565, ImageLoader2.getInstance().getJpegQuality(), true, false, null, true);
            if (result2.result == 1) {
                result2.md5 = result1.md5;

                // The full-size image is attempted only after both the compressed image and its
                // thumbnail succeeded.
                if (isEuqalRatioCompress) {
                    if (fileSize >= 8 * 1024 * 1024) {
                        ImageCompressedResult result3 = compressToJpegFile(srcPath, Constant.XLARGE_IMAGE_DIR, md5,
                                2500, 8 * 1024 * 1024, Bitmap.Config.RGB_565, 100, false, true, true);
                        if (result3.result == 1) {
                            result2.isFullImage = true;
                            result2.xlargeMd5 = result3.md5;
                            result2.xlargeSize = result3.size;
                        } else {
                            // A full-size failure overwrites the thumbnail's success code while
                            // its path and bitmap stay set in result2.
                            result2.result = result3.result;
                            result2.isFullImage = false;
                        }
                    } else {
                        result2.result = copyToPath(srcPath, Constant.XLARGE_IMAGE_DIR + md5);
                        result2.isFullImage = true;
                        result2.xlargeMd5 = md5;
                        result2.xlargeSize = fileSize;
                    }
                }
            }
            result4 = result2;
        } else {
            result4 = result1;
        }

        if (result4.result != 1) {
            if (showError) {
                showError(result4.result);
            }
        }

        // Every path reaches this single call, so cb is invoked exactly once and must not be null.
        cb.onResult(result4.result, result4);
    }

    // Result codes: 1 success, 225 no SD card, 226 SD card full, 228 unsupported format,
    // 229 missing source; any other code is reported as a generic file error.
    private static void showError(final int errorCode) {
        if (errorCode != 1) {
            LogUtil.e("FileManager", "showError code:" + errorCode);
        }
        switch (errorCode) {
            case 229:
                CommonUtils.postToast(R.string.source_file_not_existed);
                break;
            case 225:
                CommonUtils.postToast(R.string.no_sdcard);
                break;
            case 226:
                CommonUtils.postToast(R.string.sdcard_no_space);
                break;
            case 228:
                CommonUtils.postToast(R.string.file_format_not_support);
                break;
            case 1:
                break;
            // Codes such as 227 and 230 to 236 from the compressors have no message of their own
            // and fall through to the generic file error.
            default:
                CommonUtils.postToast(R.string.file_operation_error);
                break;
        }
    }

    /**
     * Returns a File for targetPath, creating missing parent directories and an empty file when
     * needed; an existing file is returned as is and is only truncated later when a
     * FileOutputStream opens it. Returns null on IOException or when creation reported failure and
     * no regular file is there.
     */
    public static File createFileIfAbsent(final String targetPath) {
        File targetFile = null;
        boolean result = true;
        targetFile = new File(targetPath);
        File parentFile = new File(targetFile.getParent());
        try {
            if (!parentFile.exists()) {
                if (parentFile.mkdirs()) {
                    result = targetFile.createNewFile();
                }
            } else {
                if (!targetFile.exists()) {
                    result = targetFile.createNewFile();
                }
            }
            // createNewFile returns false when the file already exists, so the isFile check keeps
            // an existing file instead of treating it as a failure.
            if (!result && !targetFile.isFile()) {
                targetFile = null;
            }
        } catch (IOException e) {
            targetFile = null;
        }

        return targetFile;
    }

    /**
     * Gives 225 when the SD card is not mounted, 226 when its free bytes are fewer than
     * fileLength, and 1 otherwise; copyFile and saveStream return these codes unchanged.
     */
    private static int checkStorage(final long fileLength) {
        if (!StorageUtil.isSdcardMounted()) {
            return 225;
        }

        if (StorageUtil.getAvailableSdcardBytes() < fileLength) {
            return 226;
        }

        return 1;
    }

    /**
     * Decodes srcPath scaled to baseSize, encodes it as WebP at the given quality into targetPath,
     * and optionally renames the output by content MD5 into newDir. Codes: 229 for bad arguments,
     * 230 when decoding fails, 231 when encoding fails, 227 for write, MD5 or copy failures. On
     * success the bitmap is placed in result.bitmap.
     */
    public static ImageCompressedResult compressToWebp(final String srcPath,
            final String targetPath,
            final int baseSize,
            final Bitmap.Config config,
            final int quality,
            final boolean isFixBase,
            final boolean isRenameByMd5,
            final String newDir,
            boolean isInternal) {
        ImageCompressedResult result = new ImageCompressedResult();
        // A srcPath that does not exist passes this check, since only an existing non-file is
        // rejected; it then fails at decoding with 230.
        if (TextUtils.isEmpty(srcPath)
                || TextUtils.isEmpty(targetPath)
                || (new File(srcPath).exists() && (!new File(srcPath).isFile()))
                || config == null
                || baseSize <= 0) {
            result.result = 229;
            return result;
        }
        BitmapInfo info = ImageUtils.loadBitmapInfo(srcPath, baseSize, config);
        if (info == null || info.bitmap == null) {
            result.result = 230;
            return result;
        }

        int degree = ImageUtils.readExifRotation(srcPath);
        // Either the pixels are rotated here and the size is read from the rotated bitmap, or,
        // when isInternal is set, they stay as decoded, the size comes from the loader's info, and
        // the EXIF rotation is written onto the output after it is closed.
        if (!isInternal) {
            info.bitmap = ImageUtils.rotateBitmap(info.bitmap, degree);
            result.image_width = info.bitmap != null ? info.bitmap.getWidth() : 0;
            result.image_height = info.bitmap != null ? info.bitmap.getHeight() : 0;
        } else {
            result.image_height = info.image_height;
            result.image_width = info.image_width;
        }

        File file = new File(targetPath);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException | NullPointerException e) {
            e.printStackTrace();
            result.result = 227;
            recycleBitmap(info.bitmap);
            return result;
        }
        boolean isCompressSuccess = info.bitmap.compress(Bitmap.CompressFormat.WEBP, quality, os);
        if (!isCompressSuccess) {
            result.result = 231;
            recycleBitmap(info.bitmap);
            IoUtils.closeQuietly(os);
            return result;
        }
        try {
            os.flush();
            os.close();
            if (isInternal) {
                // Writing the orientation after close edits the finished file; before close the
                // encoded bytes might not all be on disk.
                ImageUtils.writeExifRotation(targetPath, degree);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.result = 227;
            return result;
        } finally {
            if (!isFixBase || result.result != 1) {
                recycleBitmap(info.bitmap);
            }
        }

        if (isRenameByMd5) {
            String md5 = FileUtil.getFileMd5(targetPath);
            if (StringUtil.isNull(md5)) {
                result.result = 227;
                recycleBitmap(info.bitmap);
                return result;
            } else {
                // The suffix is ".jpg" even though the bytes written above are WebP.
                result.md5 = md5 + ".jpg";
            }

            // The name is appended to newDir directly, so newDir must end with a path separator.
            result.path = newDir + result.md5;
            result.result = copyToPath(targetPath, result.path);
            // The temporary file at targetPath is removed after the copy; if deletion fails the
            // result becomes 227 although the renamed copy exists.
            result.result = file.delete() ? result.result : 227;

            if (result.result != 1) {
                recycleBitmap(info.bitmap);
                return result;
            }
        } else {
            result.path = targetPath;
        }
        result.bitmap = info.bitmap;
        result.result = 1;
        return result;
    }

    /**
     * Re-encodes srcPath as JPEG with a byte cap and writes it to newDir plus md5, optionally
     * copying it to a content-MD5 name and deleting the first file. maxKb is compared with byte
     * counts here: the GIF's length and the encoded buffer's size. Codes: 229 for bad input, 235
     * when decoding fails, 236 when encoding fails, 227 for write errors, 232 when the MD5 cannot
     * be read, 233 when the first file cannot be deleted.
     */
    private static synchronized ImageCompressedResult compressToJpegFile(final String srcPath, final String newDir,
            final String md5, final int baseSize, final long maxKb, final Bitmap.Config config, final int quality,
            final boolean isFixBase, final boolean isRenameByMd5, boolean isInternal) {
        ImageCompressedResult result = new ImageCompressedResult();
        result.result = 1;
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(newDir) || TextUtils.isEmpty(md5)) {
            result.result = 229;
            return result;
        }

        File file = new File(srcPath);
        if (!file.exists() || (!file.isFile())) {
            result.result = 229;
            return result;
        }

        String fileType = FileTypeDetector.getFileType(file);
        // A GIF under the cap is copied unchanged under the caller's md5; a larger one is decoded
        // and re-encoded like any other image.
        if ("gif".equalsIgnoreCase(fileType) && file.length() < maxKb) {
            result.md5 = md5;
            result.result = copyToPath(srcPath, newDir + result.md5);
            return result;
        }

        int degree = ImageUtils.readExifRotation(srcPath);
        Bitmap src = ImageUtils.loadScaledBitmap(srcPath, baseSize, config);
        if (src == null || src.isRecycled()) {
            result.result = 235;
            if (src != null) {
                recycleBitmap(src);
            }
            return result;
        }

        Bitmap rotateBmp = src;
        if (!isInternal) {
            rotateBmp = ImageUtils.rotateBitmap(src, degree);
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int currQuality = quality;
        boolean isResultOK = rotateBmp.compress(format, currQuality, baos);
        // Quality drops by 10 per round until the buffer fits: with quality 100 and an 8 MiB cap,
        // a 9 MiB first encoding is redone at 90, then 80, and so on until one round is at or
        // under 8 MiB.
        while (isResultOK && baos.size() > maxKb) {
            baos.reset();
            currQuality -= 10;
            isResultOK = rotateBmp.compress(format, currQuality, baos);
        }

        if (!isResultOK) {
            result.result = 236;
            recycleBitmap(src);
            return result;
        } else {
            // Without isFixBase the bitmap is freed at once, since its encoded bytes are already
            // held in baos.
            if (!isFixBase) {
                recycleBitmap(rotateBmp);
            } else {
                result.bitmap = rotateBmp;
            }
        }

        // Byte length of the final JPEG; compressForUpload and compressWithCallback record it as
        // xlargeSize.
        result.size = baos.size();

        File out = new File(newDir + md5);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            fos.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            recycleBitmap(result.bitmap);
            result.result = 227;
        } finally {
            try {
                baos.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    if (isInternal) {
                        ImageUtils.writeExifRotation(newDir + md5, degree);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmap(result.bitmap);
                result.result = 227;
            }
        }

        // Only a write failure (227) skips the rename; otherwise result is still 1 here.
        if (result.result != 227) {
            if (isRenameByMd5) {
                String newMd5 = FileUtil.getFileMd5(newDir + md5);
                if (StringUtil.isNull(newMd5)) {
                    recycleBitmap(result.bitmap);
                    result.result = 232;
                    return result;
                } else {
                    // The new name is the content MD5 plus the detected source type, or ".jpg"
                    // when detection returns null.
                    result.md5 = newMd5 + (fileType != null ? "." + fileType : ".jpg");
                    result.result = copyToPath(newDir + md5, newDir + result.md5);
                    if (result.result != 1) {
                        recycleBitmap(result.bitmap);
                    } else if (!out.delete()) {
                        recycleBitmap(result.bitmap);
                        result.result = 233;
                    }
                }
            } else {
                result.result = 1;
            }
        }

        return result;
    }

    // synchronized: the file is written under the caller's md5 in newDir, then moved to its
    // content's md5; a photo's pre-upload (album) and its send compress it under the same name,
    // and at once they took each other's file away (233)
    public static synchronized ImageCompressedResult compressWithSizeLimit(final String srcPath, final String newDir,
            final String md5, final long maxKb, final Bitmap.Config config,
            final boolean isFixBase, final boolean isRenameByMd5, final boolean isInternal) {

        // Returns 229 for empty arguments or a missing source, copies a GIF under maxKb unchanged,
        // and otherwise lets compressFileAdaptive write newDir plus md5. maxKb is compared with
        // the GIF's length in bytes here and with the KB budget inside compressFileAdaptive.
        ImageCompressedResult result = new ImageCompressedResult();
        result.result = 1;
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(newDir) || TextUtils.isEmpty(md5)) {
            result.result = 229;
            return result;
        }

        File file = new File(srcPath);
        if (!file.exists() || (!file.isFile())) {
            result.result = 229;
            return result;
        }

        String fileType = FileTypeDetector.getFileType(file);
        if ("gif".equalsIgnoreCase(fileType) && file.length() < maxKb) {
            result.md5 = md5;
            result.result = copyToPath(srcPath, newDir + result.md5);
            return result;
        }

        // compressFileAdaptive fills and returns the same result object and uses 234 for all of
        // its failures, which is why the rename below is skipped only on 234.
        result = compressFileAdaptive(file, newDir, md5, maxKb, result, config, isFixBase, isInternal);

        if (result.result != 234) {
            // The output is renamed by content: moved to the MD5 of its bytes plus the detected
            // type (or .jpg), in one step, not copied over it, since a photo's pre-upload may be
            // reading the file of that name while its send compresses it again; a failed move
            // gives 233.
            if (isRenameByMd5) {
                // The MD5 is read from the file just written under the caller's name, so the final
                // name reflects the compressed bytes, not the source.
                String newMd5 = FileUtil.getFileMd5(newDir + md5);
                if (StringUtil.isNull(newMd5)) {
                    recycleBitmap(result.bitmap);
                    result.result = 232;
                } else {
                    result.md5 = newMd5 + (fileType != null ? "." + fileType : ".jpg");
                    if (new File(newDir + md5).renameTo(new File(newDir + result.md5))) {
                        result.result = 1;
                    } else {
                        recycleBitmap(result.bitmap);
                        result.result = 233;
                    }
                }
            } else {
                result.result = 1;
            }
        }

        return result;
    }

    // Picks target dimensions and a size budget (KB) from the aspect ratio, then lowers JPEG quality until it fits.
    private static ImageCompressedResult compressFileAdaptive(File file, String newDir,
            String md5, long maxKb, ImageCompressedResult res,
            Bitmap.Config config, boolean isFixBase, boolean isInternal) {
        String srcPath = file.getAbsolutePath();
        int degree = readExifRotation(srcPath);
        // Integer KB: file.length() / 1024 is a long division before it becomes a double, so a
        // 2047-byte file counts as 1.
        double srcSize = file.length() / 1024;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        option.inSampleSize = 1;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the same
        // options object is reused for the real decode below.
        BitmapFactory.decodeFile(srcPath, option);
        int srcWidth = option.outWidth;
        int srcHeight = option.outHeight;
        // odd dimensions are rounded up to even
        int targetWidth = srcWidth;
        int targetHeight = srcHeight;
        if (srcWidth % 2 == 1) {
            targetWidth = srcWidth + 1;
        }
        if (srcHeight % 2 == 1) {
            targetHeight = srcHeight + 1;
        }
        double targetSize = srcSize;
        int minValue = targetWidth > targetHeight ? targetHeight : targetWidth;
        int maxValue = targetWidth > targetHeight ? targetWidth : targetHeight;
        // Short side over long side, in (0, 1]; the branches below split squarer-than-9:16 images
        // (above 0.5625), 9:16 to 1:2 images, and anything longer.
        double ratio = (double) minValue / maxValue;

        if ((ratio <= 1) && (ratio > 0.5625)) {
            if (maxValue < 1664) {
                if (srcSize > 150) {
                    // Below a 1664 long side the dimensions stay and the budget scales with area
                    // against 1664 squared times 150 KB, at least 60: 1200x1600 gives 1,920,000 /
                    // 2,768,896 * 150, about 104 KB. Sources of 150 KB or less keep their own size
                    // as the budget.
                    targetSize = minValue * maxValue / Math.pow(1664, 2) * 150;
                    targetSize = targetSize < 60 ? 60 : targetSize;
                }
            } else if (maxValue < 4990) {
                // Example: 3000x4000 is halved to 1500x2000, and the budget is 3,000,000 / 2495
                // squared * 300, about 145 KB.
                targetWidth = targetWidth / 2;
                targetHeight = targetHeight / 2;
                targetSize = targetWidth * targetHeight / Math.pow(2495, 2) * 300;
                targetSize = targetSize < 60 ? 60 : targetSize;
            } else if (maxValue < 10240) {
                targetWidth = targetWidth / 4;
                targetHeight = targetHeight / 4;
                targetSize = targetWidth * targetHeight / Math.pow(2560, 2) * 300;
                targetSize = targetSize < 100 ? 100 : targetSize;
            } else {
                // For long sides of 10240 or more the divisor is the long side over 1280 in whole
                // steps, e.g. 12800 gives 10 and 12,800x9,600 becomes 1280x960.
                int multiple = maxValue / 1280 == 0 ? 1 : maxValue / 1280;
                targetWidth = targetWidth / multiple;
                targetHeight = targetHeight / multiple;
                targetSize = targetWidth * targetHeight / Math.pow(2560, 2) * 300;
                targetSize = targetSize < 100 ? 100 : targetSize;
            }
        } else if ((ratio <= 0.5625) && (ratio > 0.5)) {
            // Example: 1080x1920 has ratio exactly 0.5625 and lands here; the divisor is 1920 /
            // 1280 = 1, so the size stays and the budget is 2,073,600 / 3,686,400 * 400 = 225 KB.
            int multiple = maxValue / 1280 == 0 ? 1 : maxValue / 1280;
            if ((maxValue >= 1280) || (srcSize >= 200)) {
                targetWidth = targetWidth / multiple;
                targetHeight = targetHeight / multiple;
                targetSize = ((targetWidth * targetHeight) / (1440.0 * 2560.0)) * 400;
                targetSize = targetSize < 100 ? 100 : targetSize;
            }
        } else {
            // Long images are divided so their long side does not exceed 1280 / ratio: 1000x4000
            // has ratio 0.25, limit 5120, divisor ceil(4000 / 5120) = 1, budget 4,000,000 / (5120
            // * 1280) * 500, about 305 KB.
            int multiple = (int) Math.ceil((double) maxValue / (1280.0 / ratio));
            targetWidth = targetWidth / multiple;
            targetHeight = targetHeight / multiple;
            targetSize = ((targetWidth * targetHeight) / ((1280.0 / ratio) * 1280.0)) * 500;
            targetSize = targetSize < 100 ? 100 : targetSize;
        }

        // The budget is then capped by the source's own size in KB and by maxKb, so compression
        // never aims above either.
        if (targetSize > file.length() / 1024) {
            targetSize = (double) (file.length() / 1024);
        }

        if (targetSize > maxKb) {
            targetSize = (double) maxKb;
        }

        // Power-of-two subsample from halving the source until it would drop below the target; the
        // per-axis scale below replaces it whenever either axis needs shrinking.
        int be = 1;
        if ((srcHeight > targetHeight) || (srcWidth > targetWidth)) {
            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;
            while ((halfHeight / be) > targetHeight && (halfWidth / be) > targetWidth) {
                be *= 2;
            }
        }
        option.inSampleSize = be;
        // Ceiling of source over target per axis, and the larger one wins: 3000x4000 to 1500x2000
        // gives 2 on both axes, so inSampleSize becomes 2. BitmapFactory may round
        // non-power-of-two values down.
        int scaleHeight = (int) Math.ceil((float) option.outHeight / (float) targetHeight);
        int scaleWidth = (int) Math.ceil((float) option.outWidth / (float) targetWidth);

        if (scaleHeight > 1 || scaleWidth > 1) {
            if (scaleHeight > scaleWidth) {
                option.inSampleSize = scaleHeight;
            } else {
                option.inSampleSize = scaleWidth;
            }
        }
        option.inJustDecodeBounds = false;
        option.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, option);
        if (bitmap == null) {
            res.result = 234;
            return res;
        }
        LogUtil.d("FileManager", "[luban_measure_size]oldW = " + srcWidth + "; " + "oldH = " + srcHeight
                + "; targetW = " + targetWidth + "; targetH = " + targetHeight + "; target size = " + targetSize + "; "
                + "inSampleSize = " + option.inSampleSize + ";");

        // Rotation is applied to the pixels only when not internal; internal output keeps the
        // decoded orientation and gets the EXIF tag written after the file is closed.
        if (!isInternal) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (bitmap == null) {
            res.result = 234;
            return res;
        }
        res.image_width = bitmap.getWidth();
        res.image_height = bitmap.getHeight();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality starts at 80 and drops by 10 while the output in whole KB exceeds the budget,
        // stopping at 10, so at most 8 encodings run (80 down to 10) and the last one is kept even
        // if still over budget.
        int quality = 80;
        int count = 1;
        boolean isMatched = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        while (isMatched && outputStream.size() / 1024 > targetSize && quality > 10) {
            quality -= 10;
            count++;
            outputStream.reset();
            isMatched = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        }

        res.size = outputStream.size();
        LogUtil.d("FileManager",
                "[luban_after " + count + " rounds of compression]resultW = " + bitmap.getWidth() + "; resultH = "
                        + bitmap.getHeight() + "; result size = " + outputStream.size() / 1024 + "; quality = "
                        + quality + ";");

        // Only an encoder failure is an error here; going over budget at quality 10 is not.
        if (!isMatched) {
            res.result = 234;
            recycleBitmap(bitmap);
            return res;
        } else {
            if (!isFixBase) {
                recycleBitmap(bitmap);
            } else {
                res.bitmap = bitmap;
            }
        }

        FileOutputStream fos = null;
        try {
            // Written under the caller's md5; compressWithSizeLimit then renames it to the content
            // name, and two calls with the same md5 would write the same path.
            fos = new FileOutputStream(newDir + md5);
            fos.write(outputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            recycleBitmap(res.bitmap);
            res.result = 234;
        } finally {
            try {
                outputStream.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    if (isInternal) {
                        ImageUtils.writeExifRotation(newDir + md5, degree);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmap(res.bitmap);
                res.result = 234;
            }
        }

        return res;
    }

    /**
     * Ignores null and already recycled bitmaps, so the failure paths above can call it more than
     * once on the same bitmap.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Creates the destination and its parents first and returns 227 when that fails, otherwise the
     * code from copyFile.
     */
    public static int copyToPath(String resPath, String desPath) {
        File srcFile = new File(resPath);
        File desFile = createFileIfAbsent(desPath);
        if (desFile == null) {
            return 227;
        }
        return copyFile(srcFile, desFile);
    }

    /**
     * Returns 229 for a missing source, the checkStorage code when space is short, 1 after a full
     * copy in 256-byte chunks, and 227 when reading, writing or closing throws.
     */
    private static int copyFile(File srcFile, File desFile) {
        int result = 227;
        if (!srcFile.exists()) {
            return 229;
        }

        long length = srcFile.length();
        int storageResult = checkStorage(length);
        if (storageResult != 1) {
            return storageResult;
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            bos = new BufferedOutputStream(new FileOutputStream(desFile));

            byte[] buff = new byte[256];
            int bytesRead;
            while ((bytesRead = bis.read(buff)) != -1) {
                bos.write(buff, 0, bytesRead);
            }
            bos.flush();
            result = 1;
        } catch (IOException e) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                result = 227;
            }
        }
        return result;
    }

    /**
     * Checks space using is.available() as the size estimate, then copies the stream to
     * targetPath; on the copy path the buffered wrapper closes the caller's stream, but the early
     * returns leave it open.
     */
    public static int saveStream(final FileInputStream is, final String targetPath) {
        int result = 227;
        if (is == null) {
            return 229;
        }
        try {
            int storageResult = checkStorage(is.available());
            if (storageResult != 1) {
                return storageResult;
            }
        } catch (IOException e) {
            return result;
        }

        File file = createFileIfAbsent(targetPath);
        if (file == null) {
            return result;
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buff = new byte[256];
            int bytesRead;
            while ((bytesRead = bis.read(buff)) != -1) {
                bos.write(buff, 0, bytesRead);
            }
            bos.flush();
            result = 1;
        } catch (IOException e) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                result = 227;
            }
        }

        return result;
    }

    /**
     * Writes the whole array to targetPath, replacing any earlier contents; returns 1 only after
     * write, flush and close all succeed, else 227.
     */
    public static int saveBytes(final byte[] data, final String targetPath) {
        int result = 227;

        File file = createFileIfAbsent(targetPath);
        if (file == null) {
            return result;
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return result;
        }

        try {
            os.write(data);
            os.flush();
            os.close();
            result = 1;
        } catch (IOException e) {
            e.printStackTrace();
            IoUtils.closeQuietly(os);
        }
        return result;
    }

    /**
     * Encodes the bitmap as PNG (the quality 100 has no effect for PNG); returns 1 only when
     * compress reported success and close did not throw.
     */
    public static int saveBitmapAsPng(final Bitmap bitmap, final String targetPath) {
        int result = 227;

        File file = createFileIfAbsent(targetPath);
        if (file == null) {
            return result;
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return result;
        }

        boolean isCompressSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

        try {
            os.flush();
            os.close();
            result = isCompressSuccess ? 1 : 227;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Scales and rotates the image from LARGE_THUMB_SOURCE_DIR into THUMB_OUTPUT_DIR, then deletes
     * the source; a failed delete turns success into 227. Both branches end in the same callback
     * with a null result, differing only in the optional toast.
     */
    public static void generateLargeThumb(boolean showError, final String md5, CompressCallback cb) {
        String src = Constant.LARGE_THUMB_SOURCE_DIR + md5;
        String des = Constant.THUMB_OUTPUT_DIR + md5;
        int result = scaleAndRotateToFile(src, des, 400,
                Bitmap.Config.ARGB_8888, 100);
        if (result == 1) {
            if (new File(src).delete()) {
                result = 1;
            } else {
                result = 227;
            }
        }
        if (result != 1) {
            if (showError) {
                showError(result);
            }
            cb.onResult(result, null);
        } else {
            cb.onResult(result, null);
        }
    }

    /**
     * Same as generateLargeThumb but with scaleBitmapToFile at base 320, which outputs an exact
     * 320x320 square and applies no EXIF rotation.
     */
    public static void generateSmallThumb(boolean showError, final String md5, CompressCallback cb) {
        String src = Constant.SMALL_THUMB_SOURCE_DIR + md5;
        String des = Constant.THUMB_OUTPUT_DIR + md5;
        int result = scaleBitmapToFile(src, des, 320,
                Bitmap.Config.ARGB_8888, 100);
        if (result == 1) {
            if (new File(src).delete()) {
                result = 1;
            } else {
                result = 227;
            }
        }
        if (result != 1) {
            if (showError) {
                showError(result);
            }
            cb.onResult(result, null);
        } else {
            cb.onResult(result, null);
        }
    }

    /**
     * Returns 227 for bad arguments, a missing file or a failed decode, 229 when the output cannot
     * be opened, and otherwise 1 after close; the JPEG encode result itself is not checked.
     */
    private static int scaleBitmapToFile(final String srcPath, final String destPath, final int baseSize,
            final Bitmap.Config config, int quality) {
        int result = 1;
        if (StringUtil.isNull(srcPath)
                || StringUtil.isNull(destPath)
                || !new File(srcPath).isFile()
                || baseSize <= 0) {
            result = 227;
            return result;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, option);
        int size = Math.max(option.outWidth, option.outHeight);
        option.inJustDecodeBounds = false;
        option.inPreferredConfig = config;
        option.inPurgeable = true;
        option.inInputShareable = true;
        // The subsample is the long side over baseSize rounded to nearest, or 1 for smaller
        // images: a 4000-pixel side at base 320 gives (4000 + 160) / 320 = 13.
        option.inSampleSize = size / baseSize < 1 ? 1 : (size + baseSize / 2) / baseSize;
        Bitmap original = BitmapFactory.decodeFile(srcPath, option);
        if (original == null) {
            result = 227;
            return result;
        }
        // Both sides are forced to baseSize, so a non-square source is stretched to a square.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, baseSize, baseSize, true);

        File file = new File(destPath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return 229;
        }
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);

        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            result = 1;
        } catch (IOException e) {
            result = 227;
        } finally {
            recycleBitmap(original);
            recycleBitmap(scaledBitmap);
        }
        return result;
    }

    /**
     * Like scaleBitmapToFile but keeps the decoded aspect ratio, with no exact resize, and rotates
     * the pixels by the EXIF orientation before writing JPEG.
     */
    private static int scaleAndRotateToFile(String fromFile, String toFile, int baseSize,
            Bitmap.Config config, int quality) {
        int result = 1;
        if (StringUtil.isNull(fromFile)
                || StringUtil.isNull(toFile)
                || !new File(fromFile).isFile()
                || baseSize <= 0) {
            result = 227;
            return result;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fromFile, option);
        int size = Math.max(option.outWidth, option.outHeight);
        option.inJustDecodeBounds = false;
        option.inPreferredConfig = config;
        option.inPurgeable = true;
        option.inInputShareable = true;
        // A 4000-pixel long side at base 400 gives (4000 + 200) / 400 = 10, so the long side ends
        // near 400 (the decoder may round the sample down to a power of two, making it larger).
        option.inSampleSize = size / baseSize < 1 ? 1 : (size + baseSize / 2) / baseSize;
        Bitmap original = BitmapFactory.decodeFile(fromFile, option);
        if (original == null) {
            result = 227;
            return result;
        }
        int degree = readExifRotation(fromFile);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            original =
                    Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix,
                            true);
        }
        File file = new File(toFile);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            recycleBitmap(original);
            return 229;
        }
        original.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);

        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            result = 1;
        } catch (IOException e) {
            result = 227;
        } finally {
            recycleBitmap(original);
        }
        return result;
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees; normal, mirrored or missing
     * orientations and unreadable files give 0, so callers then skip or apply no rotation.
     */
    private static int readExifRotation(String path) {
        int degree = 0;
        try {
            ExifInterface ex = new ExifInterface(path);
            int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

}
