/*
 * Fixed result codes, each a lowercase string code with a default Chinese message; BizException
 * keeps only the code string of the value it is given.
 */
package com.lorrorix.common.domain;

/**
 * 结果码
 */
public enum ResultCode {
    BIZ_ERROR("biz_error", "业务异常"),
    PARAM_IS_ERROR("param_is_error", "参数错误"),
    SYSTEM_ERROR("system_error", "系统异常"),
    CONF_ERROR("conf_error", "配置错误"),
    NOT_AUTHORIZED("not_authorized", "没有权限"),
    NOT_LOGIN("not_login", "未登录"),
    RESULT_IS_NULL("result_is_null", "结果为空");

    private final String code;
    private final String msg;

    ResultCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
