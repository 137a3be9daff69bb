package com.lorrorix.visualization.enums;

/**
 * 分析任务状态枚举（统一状态集合）
 *
 * <p>状态转移：{@code INIT → UNPACKING → INDEXING → PARSING → ASSEMBLING → {SUCCESS | PARTIAL_SUCCESS | FAILED}}
 */
public enum TaskStatus {

    /** 初始化（任务已创建，等待执行） */
    INIT,
    /** 解压中（包解压 + 项目识别） */
    UNPACKING,
    /** 索引中（结构索引 + 分层识别） */
    INDEXING,
    /** 解析中（AST 解析 + Java→流程图翻译） */
    PARSING,
    /** 装配中（图谱装配 + 可视化适配） */
    ASSEMBLING,
    /** 全部成功 */
    SUCCESS,
    /** 部分成功（有 unresolved/degraded，但主链可读） */
    PARTIAL_SUCCESS,
    /** 失败 */
    FAILED
}
