/*
 * Wraps a payload in a fixed envelope of code, numeric status, error code, message, sub-code and
 * trace ID, which Jackson serializes under the annotated names. The constructor is private and the
 * class has no setters, so its one factory, success, sets every field and the getters only read
 * them back.
 */
package com.lorrorix.lowcode.ai.protocol.openai.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 响应对象
 * @param <T>
 */
public class CommonResponse<T> implements Serializable {
    /**
     * 状态码
     */
    @JsonProperty("code")
    private String code;

    /**
     * 业务数据
     */
    @JsonProperty("data")
    private T data;

    /**
     * 错误码
     */
    @JsonProperty("errorCode")
    private int errorCode;

    /**
     * 错误信息
     */
    @JsonProperty("msg")
    private String msg;

    /**
     * 状态码（数值型）
     */
    @JsonProperty("status")
    private int status;

    /**
     * 子状态码
     */
    @JsonProperty("subCode")
    private String subCode;

    /**
     * 追踪 ID
     */
    @JsonProperty("traceId")
    private String traceId;

    // 私有构造函数（通过静态方法创建）
    private CommonResponse() {
    }

    /**
     * 创建成功响应
     *
     * @param data 业务数据
     * @param traceId 追踪 ID（可选）
     * @param <T> 数据类型
     * @return 成功响应对象
     */
    public static <T> CommonResponse<T> success(T data, String traceId) {
        CommonResponse<T> resp = new CommonResponse<>();
        resp.code = "success";
        resp.data = data;
        // A success response is marked by errorCode 0 and status 200. subCode is set to an empty
        // string rather than left null, so it is written as "".
        resp.errorCode = 0;
        resp.msg = "请求成功";
        resp.status = 200;
        resp.subCode = "";
        // The trace ID is stored as given, including null.
        resp.traceId = traceId;
        return resp;
    }

    /**
     * 获取状态码
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取业务数据
     */
    public T getData() {
        return data;
    }

    /**
     * 获取错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误信息
     */
    public String getMsg() {
        return msg;
    }

    /**
     * 获取状态码（数值型）
     */
    public int getStatus() {
        return status;
    }

    /**
     * 获取子状态码
     */
    public String getSubCode() {
        return subCode;
    }

    /**
     * 获取追踪 ID
     */
    public String getTraceId() {
        return traceId;
    }
}
