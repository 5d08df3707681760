// Stand-in for com.baidu.webkit.sdk.WebChromeClient, the maker's web view SDK: the types that the
// app's chrome callbacks take (full-screen view callback, file chooser parameters).
package com.baidu.webkit.sdk;

import android.content.Intent;

public class WebChromeClient {
    /** Told when the app hides a page's full-screen view. */
    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    /** What a page's file input asks for; same meaning as android.webkit's FileChooserParams. */
    public abstract static class FileChooserParams {
        public static final int MODE_OPEN = 0;
        public static final int MODE_OPEN_MULTIPLE = 1;
        public static final int MODE_SAVE = 3;

        public abstract int getMode();

        public abstract String[] getAcceptTypes();

        public abstract boolean isCaptureEnabled();

        public abstract CharSequence getTitle();

        public abstract String getFilenameHint();

        public abstract Intent createIntent();

        /** The same parameters as the android web view gave them. */
        public static FileChooserParams from(final android.webkit.WebChromeClient.FileChooserParams params) {
            return new FileChooserParams() {
                @Override
                public int getMode() {
                    return params.getMode();
                }

                @Override
                public String[] getAcceptTypes() {
                    return params.getAcceptTypes();
                }

                @Override
                public boolean isCaptureEnabled() {
                    return params.isCaptureEnabled();
                }

                @Override
                public CharSequence getTitle() {
                    return params.getTitle();
                }

                @Override
                public String getFilenameHint() {
                    return params.getFilenameHint();
                }

                @Override
                public Intent createIntent() {
                    return params.createIntent();
                }
            };
        }
    }
}
