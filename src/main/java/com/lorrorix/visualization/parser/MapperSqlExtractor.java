package com.lorrorix.visualization.parser;

import java.util.Optional;

/**
 * Mapper SQL 提取策略接口。
 */
public interface MapperSqlExtractor {

    /**
     * 从 Mapper 中提取 SQL。
     *
     * @param xmlRelativePath Mapper 文件相对路径
     * @param statementId     SQL 标识（如 "selectCount"）
     * @return SQL 字符串，未找到返回 empty
     */
    Optional<String> extractSql(String xmlRelativePath, String statementId);
}
