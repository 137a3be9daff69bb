/*
 * Keeps one shared client around Hutool's Db. It uses the Spring DataSource wrapped in
 * TransactionAwareDataSourceProxy, so Db calls join Spring-managed transactions. Registrar stores
 * the bean factory and clears the cached instance, and use() builds the client on the next call by
 * fetching the DataSource. Calling use() before Registrar has run throws NullPointerException,
 * because beanFactory is still null. The instance methods convert DbEntity to Hutool Entity for
 * each call and wrap rows back into DbEntity.
 */
package com.lorrorix.lowcodedb.newdb;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.dialect.Dialect;
import cn.hutool.db.dialect.DialectFactory;
import cn.hutool.db.handler.RsHandler;
import cn.hutool.db.sql.SqlBuilder;
import cn.hutool.db.sql.SqlUtil;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixListHandler;
import com.lorrorix.lowcodedb.newdb.sql.Order;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.stereotype.Component;

/**
 * 数据库客户端：基于 Hutool Db，使用 Spring 的 DataSource（TransactionAwareDataSourceProxy，@Transactional 生效）。
 * DataSource 在首次 use() 时从 Spring 容器取得，任何 Bean 初始化时均可使用。
 */
public class DbClient {

    /**
     * Both statics are volatile so double-checked locking in use() publishes a fully built client
     * to other threads.
     */
    private static volatile BeanFactory beanFactory;

    private static volatile DbClient instance;

    private final Db db;

    private final Dialect dialect;

    private DbClient(DataSource dataSource) {
        DataSource ds = new TransactionAwareDataSourceProxy(dataSource);
        this.dialect = DialectFactory.getDialect(ds);
        this.db = new Db(ds, dialect) {
            @Override
            public Connection getConnection() throws SQLException {
                return ds.getConnection();
            }

            @Override
            public void closeConnection(Connection conn) {
                try {
                    // Close failures are ignored so the finished call still returns its result.
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        };
    }

    public static DbClient use() {
        // The outer check skips locking once the client exists; the inner check stops two threads
        // from building two clients.
        if (instance == null) {
            synchronized (DbClient.class) {
                if (instance == null) {
                    instance = new DbClient(beanFactory.getBean(DataSource.class));
                }
            }
        }
        return instance;
    }

    /**
     * 插入记录（去除 null 值字段），返回影响行数
     */
    public int insert(DbEntity record) throws SQLException {
        // Null fields are left out of the INSERT instead of being written as NULL.
        return db.insert(record.toEntity(true));
    }

    /**
     * 按 where 修改记录，返回影响行数
     */
    public int update(DbEntity record, DbEntity where) throws SQLException {
        // Null values are kept in both record and where.
        return db.update(record.toEntity(false), where.toEntity(false));
    }

    /**
     * 查询，fields 为空时查询全部字段
     */
    public List<DbEntity> find(Collection<String> fields, DbEntity where) throws SQLException {
        return db.find(fields, where.toEntity(false), LorrorixListHandler.create());
    }

    /**
     * 按条件与排序查询，fields 为空时使用 where 的查询字段，均为空时查询全部字段
     */
    public <T> T find(DbEntity where, RsHandler<T> rsh, Order[] orders, String... fields) throws SQLException {
        Entity entity = where.toEntity(false);
        SqlBuilder sql = SqlBuilder.create(dialect.getWrapper());
        if (fields != null && fields.length > 0) {
            sql.select(fields);
        } else {
            sql.select(entity.getFieldNames());
        }
        // Every where entry becomes a condition, and SqlBuilder collects the matching values in
        // order for the query call.
        sql.from(entity.getTableName()).where(SqlUtil.buildConditions(entity));
        if (orders != null && orders.length > 0) {
            sql.orderBy(orders);
        }
        return db.query(sql.build(), rsh, sql.getParamValueArray());
    }

    /**
     * 分页查询，页码从 0 开始
     */
    public PageResult<DbEntity> page(DbEntity where, int page, int numPerPage) throws SQLException {
        cn.hutool.db.PageResult<Entity> rows = db.page(null, where.toEntity(false), page, numPerPage);
        PageResult<DbEntity> result = new PageResult<>(rows.getPage(), rows.getPageSize(), rows.getTotal());
        // Page number, page size and total are copied, then each row is wrapped as a DbEntity with
        // its table name.
        rows.forEach(row -> result.add(DbEntity.of(row)));
        return result;
    }

    /**
     * 获取连接（使用后需 close）
     */
    public Connection getConnection() throws SQLException {
        return db.getConnection();
    }

    /**
     * 记录 Spring 容器，切换容器时重新取 DataSource
     */
    @Component
    public static class Registrar implements BeanFactoryPostProcessor {
        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
            beanFactory = factory;
            instance = null;
        }
    }
}
