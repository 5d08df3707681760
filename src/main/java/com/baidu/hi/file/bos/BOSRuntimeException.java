package com.baidu.hi.file.bos;

/**
 * 表示BOS上传和下载发生的不可恢复的异常。一般是配置、传入参数等问题。
 */
public class BOSRuntimeException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 4491180717403411351L;

    /**
     * Default constructor.
     */
    public BOSRuntimeException() {
        // Unchecked, so it propagates without being declared and callers need not catch it.
        super();
    }

    /**
     * constructor with parameter.
     * @param message message
     */
    public BOSRuntimeException(final String message) {
        super(message);
    }

    /**
     * constructor with parameter.
     * @param throwable throwable
     */
    public BOSRuntimeException(final Throwable throwable) {
        super(throwable);
    }

    /**
     * constructor with parameter.
     * @param message message
     * @param throwable throwable
     */
    public BOSRuntimeException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
