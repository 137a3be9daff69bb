/*
 * Conversation lifecycle states, each with a code string equal to its constant name.
 */
package com.lorrorix.lowcode.ai.conversation.entity;

/**
 * 对话状态枚举
 */
public enum ConversationStatus {

    /**
     * 进行中
     */
    ACTIVE("ACTIVE"),

    /**
     * 已完成
     */
    COMPLETED("COMPLETED"),

    /**
     * 出错
     */
    ERROR("ERROR");

    private final String code;

    ConversationStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取枚举
     *
     * @param code 编码
     * @return 枚举对象，未知编码返回null
     */
    public static ConversationStatus fromCode(String code) {
        // Linear scan over every constant, of which there are three.
        for (ConversationStatus status : values()) {
            // The match is case-sensitive, and a null code compares false instead of throwing, so
            // "active", null or any unknown code returns null, where valueOf would throw.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
