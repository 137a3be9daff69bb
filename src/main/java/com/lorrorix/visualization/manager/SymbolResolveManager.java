/*
 * Classifies call targets by class name. isDataAccessTerminal decides whether a class is a
 * data-access endpoint, asking the source index context first and then applying fixed name rules.
 * isExternalCall decides by package prefix whether a fully qualified class belongs to the JDK or
 * to one of the listed libraries.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.parser.SourceIndexContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SymbolResolveManager {

    private static final Logger log = LoggerFactory.getLogger(SymbolResolveManager.class);

    private static final Set<String> MYBATIS_PLUS_CLASSES = new HashSet<>(Arrays.asList(
            "ServiceImpl", "IService", "BaseMapper", "MPJBaseMapper"
    ));

    private static final Set<String> JPA_CLASSES = new HashSet<>(Arrays.asList(
            "JpaRepository", "CrudRepository", "PagingAndSortingRepository"
    ));

    private static final Set<String> JDBC_CLASSES = new HashSet<>(Arrays.asList(
            "JdbcTemplate", "NamedParameterJdbcTemplate", "DbClient"
    ));

    /**
     * The checks run in order: the index, exact MyBatis-Plus names, substring JPA and JDBC names,
     * then a case-insensitive suffix, and the first hit returns true. For example,
     * com.acme.UserJpaRepository reduces to UserJpaRepository, which contains JpaRepository.
     * OrderMapper matches the mapper suffix, and OrderServiceImpl matches nothing and returns
     * false.
     */
    public boolean isDataAccessTerminal(String className, String fullClassName,
                                        SourceIndexContext ctx) {
        if (ctx.isDaoClass(className)) return true;

        String simpleClass = className.contains(".")
                ? className.substring(className.lastIndexOf('.') + 1) : className;

        // MyBatis-Plus 的基类本身（ServiceImpl、IService）才是数据访问，业务的 XxxServiceImpl 不是
        for (String mp : MYBATIS_PLUS_CLASSES) {
            if (simpleClass.equals(mp)) return true;
        }
        for (String jpa : JPA_CLASSES) {
            if (simpleClass.contains(jpa)) return true;
        }
        for (String jdbc : JDBC_CLASSES) {
            if (simpleClass.contains(jdbc)) return true;
        }

        String lower = simpleClass.toLowerCase();
        if (lower.endsWith("mapper") || lower.endsWith("dao") || lower.endsWith("repository")) {
            return true;
        }
        return false;
    }

    /**
     * A null name counts as external. Matching uses the package prefix only, so a class in any
     * package not listed here is treated as internal.
     */
    public boolean isExternalCall(String targetClassName) {
        if (targetClassName == null) return true;
        return targetClassName.startsWith("java.")
                || targetClassName.startsWith("javax.")
                || targetClassName.startsWith("org.springframework.")
                || targetClassName.startsWith("org.apache.")
                || targetClassName.startsWith("com.alibaba.")
                || targetClassName.startsWith("com.google.")
                || targetClassName.startsWith("org.slf4j.")
                || targetClassName.startsWith("lombok.");
    }
}
