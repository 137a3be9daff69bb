/*
 * Stores module rows and removes them for a project. insert and batchInsert hand ready-built
 * DbEntity rows to a fresh DbClient; hardDeleteByProjectIdAndVisualization issues raw SQL over a
 * borrowed JDBC connection. insert and the delete log failures and rethrow them wrapped in
 * RuntimeException, while batchInsert logs each failure and keeps going.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LowcodeBaseModuleDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeBaseModuleDao.class);
    /**
     * Used only by the raw DELETE statement; the insert methods write to whatever table each
     * DbEntity was created with.
     */
    private static final String TABLE_NAME = "lowcode_base_module";

    /**
     * The entity must already name its table and columns, since it is passed through unchanged.
     */
    public void insert(DbEntity entity) {
        try {
            DbClient db = DbClient.use();
            db.insert(entity);
        } catch (Exception e) {
            logger.error("insert base module error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each entity is inserted separately, so a failed row is logged by its module_code and
     * skipped; earlier and later rows are still inserted and the caller gets no error.
     */
    public void batchInsert(List<DbEntity> entities) {
        for (DbEntity entity : entities) {
            try {
                DbClient db = DbClient.use();
                db.insert(entity);
            } catch (Exception e) {
                logger.error("insert base module error, moduleCode={}",
                    entity.getStr("module_code"), e);
            }
        }
    }

    /**
     * Returns the number of rows removed. Rows are physically deleted, not flagged.
     */
    public int hardDeleteByProjectIdAndVisualization(Long projectId) {
        try {
            DbClient db = DbClient.use();
            Connection conn = db.getConnection();
            try {
                // The pattern '%#%' matches any module_description that contains a '#' anywhere,
                // e.g. "order#detail"; rows of the same project without '#' are kept.
                String sql = "DELETE FROM " + TABLE_NAME +
                    " WHERE project_id = ? AND module_description LIKE '%#%'";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setLong(1, projectId);
                int rows = ps.executeUpdate();
                ps.close();
                logger.info("Hard deleted {} visualization module records for projectId={}", rows, projectId);
                return rows;
            } finally {
                // The finally block closes the connection whether the statement succeeds or
                // throws.
                conn.close();
            }
        } catch (Exception e) {
            logger.error("hardDeleteByProjectIdAndVisualization error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }
}
