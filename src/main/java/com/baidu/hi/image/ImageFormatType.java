package com.baidu.hi.image;

/**
 * The image formats that the image service's headers name, each with the number written for it.
 */
public enum ImageFormatType {
    IMAGE_FORMAT_UNKNOWN(0),
    IMAGE_FORMAT_JPG(1),
    IMAGE_FORMAT_PNG(2),
    IMAGE_FORMAT_GIF(3),
    IMAGE_FORMAT_WEBPY(4);

    private final int value;

    ImageFormatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
