/*
 * Sets up the built-in module table and registry at startup. initCoreTable runs during this bean's
 * own initialization and creates lowcode_base_module from its classpath SQL file when the database
 * lacks it. afterSingletonsInstantiated then runs every InitBase bean and merges all
 * BaseModuleInit maps into the registry that getBaseModule reads, so lookups before that second
 * phase find nothing.
 */
package com.lorrorix.lowcode.baseModule.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.baseModule.init.BaseModuleInit;
import com.lorrorix.lowcode.baseModule.init.InitBase;
import com.lorrorix.lowcodedb.newdb.DbClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 内置表与内置模块：
 * 启动时创建 lowcode_base_module，所有 Bean 创建完成后（应用就绪前）执行每个 InitBase，并收集每个 BaseModuleInit 的模块
 */
@Slf4j
@Component
public class BaseModuleUtil implements SmartInitializingSingleton {

    /** 建表语句所在的 classpath 目录：baseTableFiles/<table>.sql */
    private static final String TABLE_FILE_DIR = "baseTableFiles/";

    @Resource
    private ApplicationContext applicationContext;

    /** 内置模块：模块编码 -> 模块 JSON */
    private final Map<String, JSONObject> baseModuleMap = new ConcurrentHashMap<>();

    @PostConstruct
    public void initCoreTable() {
        // Checked first, so an existing table is left as is and the DDL runs only when the table
        // is absent.
        if (!isExistTable("lowcode_base_module")) {
            initBaseTable("lowcode_base_module");
        }
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Runs after every singleton is created, so InitBase beans can use other beans; they run
        // in the order of the map getBeansOfType returns, and an exception from any one stops
        // startup.
        for (InitBase initBase : applicationContext.getBeansOfType(InitBase.class).values()) {
            initBase.init();
        }
        // Modules are collected only after all InitBase hooks have finished.
        getAllBaseModule();
    }

    /**
     * 读取 classpath 文件内容
     */
    public static String parseFile(String path) {
        // Reads the whole resource as UTF-8; a missing or unreadable file surfaces as
        // UncheckedIOException.
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("读取文件失败：" + path, e);
        }
    }

    /**
     * 表是否存在
     */
    public boolean isExistTable(String table) {
        // Looks the table up in the connection's current schema; the JDBC name argument is a
        // pattern, so each underscore in the name matches any single character.
        try (Connection con = DbClient.use().getConnection();
             ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), table, new String[]{"TABLE"})) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException("查询表失败：" + table, e);
        }
    }

    /**
     * 按 baseTableFiles/<table>.sql 建表
     */
    public void initBaseTable(String table) {
        // The whole file goes to a single execute call, so a file holding several statements
        // relies on the driver accepting them together.
        String ddl = parseFile(TABLE_FILE_DIR + table + ".sql");
        try (Connection con = DbClient.use().getConnection(); Statement st = con.createStatement()) {
            st.execute(ddl);
            log.info("表 {} 创建成功", table);
        } catch (SQLException e) {
            throw new IllegalStateException("建表失败：" + table, e);
        }
    }

    /**
     * 收集所有 BaseModuleInit 的内置模块
     */
    public Map<String, JSONObject> getAllBaseModule() {
        for (BaseModuleInit baseModuleInit : applicationContext.getBeansOfType(BaseModuleInit.class).values()) {
            // On duplicate codes, later beans replace earlier entries; entries are never removed,
            // so repeated calls only add or replace.
            baseModuleMap.putAll(baseModuleInit.initBaseMoudle());
        }
        return baseModuleMap;
    }

    /**
     * 内置模块，不存在时返回 null
     */
    public JSONObject getBaseModule(String code) {
        // Returns null for unknown codes, and for every code until afterSingletonsInstantiated has
        // run.
        return baseModuleMap.get(code);
    }
}
