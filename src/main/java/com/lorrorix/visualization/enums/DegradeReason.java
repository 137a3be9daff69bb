package com.lorrorix.visualization.enums;

/**
 * 降级原因枚举
 * <p>
 * 标识具体的降级原因
 */
public enum DegradeReason {
    // ==================== 复杂流程降级 ====================
    
    /** DAO 层终点 */
    DAO_TERMINAL,
    
    /** 外部调用（第三方SDK/HTTP/MQ） */
    EXTERNAL_CALL,
    
    /** 无法解析的符号 */
    UNRESOLVED_SYMBOL,
    
    /** 不支持的语法（predicate/lambda/条件配置） */
    UNSUPPORTED_SYNTAX,
    
    /** 歧义方法 */
    AMBIGUOUS_METHOD,
    
    /** 局部不可展开 */
    LOCAL_NON_EXPANDABLE,

    // ==================== 框架触发降级 ====================
    
    /** @Async不展开 */
    ASYNC_NOT_EXPANDED,
    
    /** @Event不展开 */
    EVENT_NOT_EXPANDED,
    
    /** @Scheduled不展开 */
    SCHEDULED_NOT_EXPANDED,

    // ==================== 分层污染降级 ====================
    
    /** 非业务分层（工具类/Mapper） */
    NON_BUSINESS_LAYER,
    
    /** 支撑类（util/common/helper） */
    SUPPORT_CLASS
}
