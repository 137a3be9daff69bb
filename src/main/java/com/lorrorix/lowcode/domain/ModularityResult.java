package com.lorrorix.lowcode.domain;

import lombok.Data;

/**
 * 模块执行结果
 */
@Data
public class ModularityResult {
    /** 是否成功 */
    private boolean success;
    /** 失败时的结果码 */
    private String code;
    /** 失败时的消息 */
    private String msg;
    /** 模块返回的数据 */
    private Object data;
}
