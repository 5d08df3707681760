/*
 * Checked exception for recoverable BOS failures; its four constructors only pass the message and
 * cause on to Exception.
 */
package com.baidu.hi.file.bos;

/**
 * BOS异常类，表示BOS链接出现异常（可恢复异常）。
 * <p/>
 * 对于因传入的参数不合法，或者是某个值为null等异常，则是属于无需进行异常恢复的异常，
 * 该异常通过抛出{@link BOSRuntimeException}来进行处理。
 */
public class BOSException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 7447808085884954930L;

    public BOSException() {
        super();
    }

    public BOSException(final String message) {
        super(message);
    }

    public BOSException(final Throwable throwable) {
        super(throwable);
    }

    public BOSException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
