/*
 * Reports image transfer outcomes to the StatService analytics library. Each of the twenty static
 * methods sends one event through StatService.onEvent with a fixed event id, using the activity
 * returned by BaseActivity.getTopActivity() as context and the digest as the event label. The ids
 * combine a kind (image, full image, avatar, sticker or thumbnail), a direction and a result. A
 * null digest sends nothing, and nothing is returned or kept between calls.
 */
package com.baidu.hi.utils;

import com.baidu.hi.BaseActivity;
import com.baidu.mobstat.StatService;

public class StatsReporter {

    /**
     * Upload success events, one per kind: image, full image, avatar, sticker, thumbnail. Each id
     * is a fixed string, so renaming it records under a different event.
     */
    public static void reportImageUploadSuccess(final String digest){
        if (digest != null) {
            // The top activity at call time is the context handed to StatService, and the digest
            // becomes the event label.
            StatService.onEvent(BaseActivity.getTopActivity(), "image_upload_success", digest);
        }
    }

    public static void reportFullImageUploadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_upload_success", digest);
        }
    }

    public static void reportAvatarUploadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_upload_success", digest);
        }
    }

    public static void reportStickerUploadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_upload_success", digest);
        }
    }

    public static void reportThumbnailUploadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_upload_success", digest);
        }
    }

    /**
     * Download success events, with the same five kinds and the same null rule.
     */
    public static void reportImageDownloadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_download_success", digest);
        }
    }

    public static void reportFullImageDownloadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_download_success", digest);
        }
    }

    public static void reportAvatarDownloadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_download_success", digest);
        }
    }

    public static void reportStickerDownloadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_download_success", digest);
        }
    }

    public static void reportThumbnailDownloadSuccess(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_download_success", digest);
        }
    }

    /**
     * Upload failure events, mirroring the success group kind by kind.
     */
    public static void reportImageUploadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_upload_failure", digest);
        }
    }

    public static void reportFullImageUploadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_upload_failure", digest);
        }
    }

    public static void reportAvatarUploadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_upload_failure", digest);
        }
    }

    public static void reportStickerUploadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_upload_failure", digest);
        }
    }

    public static void reportThumbnailUploadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_upload_failure", digest);
        }
    }

    /**
     * Download failure events, the last group of five.
     */
    public static void reportImageDownloadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_download_failure", digest);
        }
    }

    public static void reportFullImageDownloadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_download_failure", digest);
        }
    }

    public static void reportAvatarDownloadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_download_failure", digest);
        }
    }

    public static void reportStickerDownloadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_download_failure", digest);
        }
    }

    /**
     * Like every method here, a null digest sends nothing and the method returns normally.
     */
    public static void reportThumbnailDownloadFailure(final String digest){
        if (digest != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_download_failure", digest);
        }
    }
}
