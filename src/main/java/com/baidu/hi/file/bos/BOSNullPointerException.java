package com.baidu.hi.file.bos;

/**
 * A BOS loader or processor was given a missing argument.
 */
public class BOSNullPointerException extends NullPointerException {

    public BOSNullPointerException(String message) {
        super(message);
    }
}
