/*
 * Checked business exception carrying a result code string and an interrupt level. Constructors
 * that take a ResultCode store only its code, and the message-only constructor uses BIZ_ERROR.
 */
package com.lorrorix.common.exception;

import com.lorrorix.common.domain.ResultCode;

/**
 * 业务异常：携带结果码（ResultCode 的 code）与中断级别
 */
public class BizException extends Exception {

    /** 结果码，如 biz_error */
    private final String code;

    /** 中断级别 */
    private int interrupt;

    public BizException(ResultCode resultCode, String msg) {
        super(msg);
        this.code = resultCode.getCode();
    }

    /**
     * The message is copied from cause and may therefore be null; a null cause throws
     * NullPointerException here.
     */
    public BizException(ResultCode resultCode, Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = resultCode.getCode();
    }

    public BizException(ResultCode resultCode, String msg, Throwable cause) {
        super(msg, cause);
        this.code = resultCode.getCode();
    }

    /**
     * A call with only a code and a message binds to the two-argument constructor above, not this
     * one, because Java prefers the overload without varargs; the extra arguments never reach the
     * message.
     */
    public BizException(ResultCode resultCode, String msg, Object... args) {
        super(msg);
        // args 为消息相关的参数（如编码），消息已由调用方拼接
        this.code = resultCode.getCode();
    }

    public BizException(String msg) {
        this(ResultCode.BIZ_ERROR, msg);
    }

    /**
     * Accepts a raw code string, which need not match any ResultCode.
     */
    public BizException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The interrupt level is 0 until this is called.
     */
    public void setInterrupt(int interrupt) {
        this.interrupt = interrupt;
    }
}
