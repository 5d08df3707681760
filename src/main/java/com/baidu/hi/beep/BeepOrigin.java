/*
 * Process-wide singleton that records where a beep request came from: a QR image, a QR scan or a
 * chat link. Callers set flags, ask isPartialOrigin, and call reset to clear all three.
 */
package com.baidu.hi.beep;

public class BeepOrigin {
    private static transient BeepOrigin instance = null;
    private boolean fromQRImage;
    private boolean fromQrScan;
    private boolean fromChatLink;

    private BeepOrigin() {
        fromQRImage = false;
        fromQrScan = false;
        fromChatLink = false;
    }

    /**
     * Built lazily on the first call; the null check is repeated inside the lock so that two
     * threads do not both create it.
     */
    public static BeepOrigin getInstance() {
        if (instance == null) {
            synchronized (BeepOrigin.class) {
                if (instance == null) {
                    instance = new BeepOrigin();
                }
            }
        }
        return instance;
    }

    public void setFromQRImage(boolean fromQRImage) {
        this.fromQRImage = fromQRImage;
    }

    public void setFromQrScan(boolean fromQrScan) {
        this.fromQrScan = fromQrScan;
    }

    public void setFromChatLink(boolean fromChatLink) {
        this.fromChatLink = fromChatLink;
    }

    /**
     * Sets both QR flags at once, which alone makes isPartialOrigin return false.
     */
    public void markFromQrImageAndScan() {
        fromQRImage = true;
        fromQrScan = true;
    }

    /**
     * True when no flag is set, or when only one of the two QR flags is set. Example: fromQRImage
     * true and fromQrScan false gives !(false) && true, which is true. It is false once both QR
     * flags are set or fromChatLink is set.
     */
    public boolean isPartialOrigin() {
        return !(fromQRImage && fromQrScan) && !fromChatLink;
    }

    public void reset() {
        fromQRImage = false;
        fromQrScan = false;
        fromChatLink = false;
    }

    @Override
    public String toString() {
        return "BeepOrigin{" +
                "fromQRImage=" + fromQRImage +
                ", fromQrScan=" + fromQrScan +
                ", fromChatLink=" + fromChatLink +
                '}';
    }
}
