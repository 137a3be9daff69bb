/*
 * Reads and writes rows of the lowcode_ai_conversations table, keyed by the string
 * conversation_id. insert builds a row from a ConversationEntity and fills in defaults for the
 * count, the users and the valid flag. findByConversationId and update both match only rows whose
 * valid column is 0, and mapToEntity turns a fetched row back into an entity. Each public method
 * logs a failure and rethrows it wrapped in a RuntimeException.
 */
package com.lorrorix.lowcode.ai.conversation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.lowcode.ai.conversation.entity.ConversationEntity;
import com.lorrorix.lowcode.ai.conversation.entity.ConversationStatus;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixEntityHandler;

import java.time.ZoneId;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对话数据访问对象
 * 负责对话相关的数据库操作
 */
@Component
public class ConversationDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversationDao.class);

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 插入新对话
     *
     * @param conversation 对话实体
     * @return 插入的记录ID
     */
    public int insert(ConversationEntity conversation) {
        try {
            DbEntity entity = DbEntity.create("lowcode_ai_conversations");
            entity.set("conversation_id", conversation.getConversationId());
            entity.set("plan_template_code", conversation.getPlanTemplateCode());
            entity.set("conversation_title", conversation.getConversationTitle());
            entity.set("project_id", conversation.getProjectId());
            // The status is stored by its code, which mapToEntity turns back into a status through
            // ConversationStatus.fromCode; a null status writes null.
            entity.set("conversation_status", conversation.getStatus() != null ? conversation.getStatus().getCode() : null);
            entity.set("start_time", conversation.getStartTime());
            // A null message count, user id or valid flag is replaced by 0, so a new row starts
            // with zero messages and valid 0, which is the value the queries below filter on.
            entity.set("message_count", conversation.getMessageCount() != null ? conversation.getMessageCount() : 0);
            entity.set("metadata", conversation.getMetadata());
            entity.set("create_user", conversation.getCreateUser() != null ? conversation.getCreateUser() : 0L);
            entity.set("modified_user", conversation.getModifiedUser() != null ? conversation.getModifiedUser() : 0L);
            entity.set("valid", conversation.getValid() != null ? conversation.getValid() : 0);

            // Returns the int id that DbClient's insert produces; the lookup and update methods
            // find the conversation by conversation_id, not by this id.
            int id = DbClient.use().insert(entity);
            LOGGER.debug("Inserted conversation with ID: {}", id);
            return id;
        } catch (Exception e) {
            LOGGER.error("Error inserting conversation: {}", conversation.getConversationId(), e);
            throw new RuntimeException("Error inserting conversation", e);
        }
    }

    /**
     * 根据对话ID查询
     *
     * @param conversationId 对话ID
     * @return 对话实体，如果不存在返回null
     */
    public ConversationEntity findByConversationId(String conversationId) {
        try {
            // Matching on valid 0 means that rows with any other valid value are treated as
            // absent.
            DbEntity where = DbEntity.create("lowcode_ai_conversations");
            where.set("conversation_id", conversationId);
            where.set("valid", 0);

            // The entity handler yields a single row, and no ordering is passed.
            DbEntity result = DbClient.use().find(
                    where,
                    LorrorixEntityHandler.create(),
                    null,
                    null
            );

            // A null result and an empty row both mean there is no match, and the caller gets null
            // rather than an exception.
            if (result == null || result.isEmpty()) {
                return null;
            }

            return mapToEntity(result);
        } catch (Exception e) {
            LOGGER.error("Error finding conversation by ID: {}", conversationId, e);
            throw new RuntimeException("Error finding conversation", e);
        }
    }

    /**
     * 更新对话
     *
     * @param conversation 对话实体
     */
    public void update(ConversationEntity conversation) {
        try {
            // Only the status, end time, message count, metadata and modifier are written, so the
            // title, project, start time and creator keep their stored values. Unlike insert, the
            // message count is passed on as it is, with no default of 0.
            DbEntity entity = DbEntity.create("lowcode_ai_conversations");
            entity.set("conversation_status", conversation.getStatus() != null ? conversation.getStatus().getCode() : null);
            entity.set("end_time", conversation.getEndTime());
            entity.set("message_count", conversation.getMessageCount());
            entity.set("metadata", conversation.getMetadata());
            entity.set("modified_user", conversation.getModifiedUser() != null ? conversation.getModifiedUser() : 0L);

            // The where clause matches on conversation_id and valid 0, so a row with any other
            // valid value is not updated.
            DbEntity where = DbEntity.create("lowcode_ai_conversations");
            where.set("conversation_id", conversation.getConversationId());
            where.set("valid", 0);

            DbClient.use().update(entity, where);
            LOGGER.debug("Updated conversation: {}", conversation.getConversationId());
        } catch (Exception e) {
            LOGGER.error("Error updating conversation: {}", conversation.getConversationId(), e);
            throw new RuntimeException("Error updating conversation", e);
        }
    }

    /**
     * 将数据库实体映射为对话实体
     *
     * @param dbEntity 数据库实体
     * @return 对话实体
     */
    private ConversationEntity mapToEntity(DbEntity dbEntity) {
        // Dates from the row become LocalDateTime in the JVM's default time zone, and a null date
        // column leaves the matching field unset.
        ConversationEntity entity = new ConversationEntity();

        entity.setId(dbEntity.getLong("id"));
        entity.setConversationId(dbEntity.getStr("conversation_id"));
        entity.setPlanTemplateCode(dbEntity.getStr("plan_template_code"));
        entity.setConversationTitle(dbEntity.getStr("conversation_title"));
        entity.setProjectId(dbEntity.getLong("project_id"));
        entity.setStatus(ConversationStatus.fromCode(dbEntity.getStr("conversation_status")));

        Date startTime = dbEntity.getDate("start_time");
        if (startTime != null) {
            entity.setStartTime(startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        Date endTime = dbEntity.getDate("end_time");
        if (endTime != null) {
            entity.setEndTime(endTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        entity.setMessageCount(dbEntity.getInt("message_count"));
        entity.setMetadata(dbEntity.getStr("metadata"));
        entity.setCreateUser(dbEntity.getLong("create_user"));

        Date gmtCreate = dbEntity.getDate("gmt_create");
        if (gmtCreate != null) {
            entity.setGmtCreate(gmtCreate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        entity.setModifiedUser(dbEntity.getLong("modified_user"));

        Date gmtModified = dbEntity.getDate("gmt_modified");
        if (gmtModified != null) {
            entity.setGmtModified(gmtModified.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        entity.setValid(dbEntity.getInt("valid"));

        return entity;
    }
}
