/*
 * Unchecked base exception that carries an error name, code and description next to the usual
 * message and cause. Each constructor fills those three fields either through setErrName or by
 * copying them from a HiException cause. toString prints the code, description, message and the
 * cause's own text on separate lines, and addMessage collects extra text in a builder created on
 * first use.
 */
package com.baidu.hi.exception;

/**
 * 异常基类
 * 
 */
public class HiException extends RuntimeException {
    private static final String CRLT_DELIM = "\n";

    private static final long serialVersionUID = 1L;
    protected StringBuilder detailMessage;
    /**
     * 错误级别
     */
    protected int level;

    /**
     * 异常名
     */
    protected String errName;
    protected String errCode;
    protected String errDesc;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }

    public String getErrName() {
        return errName;
    }

    /**
     * Examples: "1001:bad token" gives name NA, code 1001 and description "bad token"; "TIMEOUT"
     * gives name and code TIMEOUT with an empty description; null or "" gives NA, 999999 and "". A
     * colon at index 0 is not taken as a separator, so ":x" becomes both the name and the code.
     */
    public void setErrName(String name) {
        if (name == null || name.length() == 0) {
            this.errName = "NA";
            this.errCode = "999999";
            this.errDesc = "";
        } else {
            int index = name.indexOf(":");
            if (index > 0) {
                this.errName = "NA";
                this.errCode = name.substring(0, index);
                this.errDesc = name.substring(index + 1);
            } else {
                this.errName = name;
                this.errCode = name;
                this.errDesc = "";
            }
        }
    }

    public HiException() {
        setErrName(null);
    }

    public HiException(String name, String msg) {
        super(msg);
        setErrName(name);
    }

    /**
     * With an empty name, the error fields are copied from a HiException cause so a wrapper keeps
     * the inner code; for any other cause the setErrName(null) defaults apply.
     */
    public HiException(String name, String msg, Throwable throwable) {
        super(msg, throwable);
        if (name == null || name.length() == 0) {
            // 如果参数name为空，看一下cause里面有没有，有的话，就用cause里面的。
            if (throwable instanceof HiException) {
                errName = ((HiException) throwable).getErrName();
                errCode = ((HiException) throwable).getErrCode();
                errDesc = ((HiException) throwable).getErrDesc();
            } else {
                setErrName(null);
            }
        } else {
            setErrName(name);
        }
    }

    /**
     * The message is never parsed as a name here; only the cause decides the error fields.
     */
    public HiException(String message, Throwable throwable) {
        super(message, throwable);
        if (throwable instanceof HiException) {
            errName = ((HiException) throwable).getErrName();
            errCode = ((HiException) throwable).getErrCode();
            errDesc = ((HiException) throwable).getErrDesc();
        } else {
            setErrName(null);
        }
    }

    /**
     * The message is also parsed as a name, so "1001:bad token" sets code 1001 while getMessage
     * still returns the whole string.
     */
    public HiException(String message) {
        super(message);
        setErrName(message);
    }
    
    public HiException(Throwable throwable) {
        super(throwable);
    }

    public void addMessage(String ps) {
        if(detailMessage== null) {
            detailMessage = new StringBuilder();
        }
        detailMessage.append(ps);
    }

    /**
     * No separator is added between entries, so consecutive calls run together.
     */
    public void addMessage(String name, String value) {
        if(detailMessage== null) {
            detailMessage = new StringBuilder();
        }
        detailMessage.append(name + " : " + value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("错误代码:").append(errCode).append(CRLT_DELIM);
        builder.append("错误描述:").append(errDesc).append(CRLT_DELIM);
        builder.append("错误信息:").append(super.getMessage()).append(CRLT_DELIM);
        Throwable cause = getCause();
        if (cause != null) {
            builder.append("错误原因:").append(CRLT_DELIM);
            builder.append(cause.toString());
        }
        return builder.toString();
    }
}
