/*
 * Turns a LoadBitmapRequest into the image transfer service's request and callback types. load
 * converts the request and wraps the listener so that each ImageResult comes back as an
 * ImageResponse. Head images go to getHeadImage and all others go to getImage, through one lazily
 * created ImageLoader.
 */
package com.baidu.hi.image;

import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseListener;
import com.baidu.hi.imageloader.request.LoadBitmapRequest;

/**
 * Loads images through the image transfer service and answers with an {@link ImageResponse}.
 */
public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
    }

    public void load(LoadBitmapRequest request, final ImageResponseListener listener) {
        ImageRequest imageRequest = request.toImageRequest();
        ImageCallback callback = new ImageCallback() {
            @Override
            public void onImageResponse(ImageResult imageResult) {
                // A null listener is allowed, and the result is then dropped.
                if (listener != null) {
                    listener.onImageResponse(new ImageResponse(imageResult));
                }
            }
        };
        if (request.getDisplayImageType() == LoadBitmapRequest.TYPE_HEAD) {
            ImageTransferManager.getInstance().getHeadImage(imageRequest, callback);
        } else {
            ImageTransferManager.getInstance().getImage(imageRequest, callback);
        }
    }
}
