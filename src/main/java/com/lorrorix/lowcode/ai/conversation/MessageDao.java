/*
 * Reads and writes rows of the lowcode_ai_messages table, each tied to a conversation by its
 * conversation_id. insert writes one message with defaults for the token count, the users and the
 * valid flag, and batchInsert repeats it for each message. The two queries match only rows with
 * valid 0, and mapToEntity converts fetched rows back into entities. Failures are logged and
 * rethrown wrapped in a RuntimeException.
 */
package com.lorrorix.lowcode.ai.conversation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.lowcode.ai.conversation.entity.MessageEntity;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixListHandler;
import com.lorrorix.lowcodedb.newdb.sql.Direction;
import com.lorrorix.lowcodedb.newdb.sql.Order;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息数据访问对象
 * 负责消息相关的数据库操作
 */
@Component
public class MessageDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageDao.class);

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 插入新消息
     *
     * @param message 消息实体
     * @return 插入的记录ID
     */
    public int insert(MessageEntity message) {
        try {
            DbEntity entity = DbEntity.create("lowcode_ai_messages");

            entity.set("conversation_id", message.getConversationId());
            entity.set("message_type", message.getMessageType());
            entity.set("project_id", message.getProjectId());
            entity.set("message_role", message.getRole());
            entity.set("content", message.getContent());
            entity.set("plan_execution_record", message.getPlanExecutionRecord());
            // The sequence number is written as given, with no default. findByConversationId sorts
            // by this column, so it sets the order in which a conversation's messages are
            // returned.
            entity.set("sequence_number", message.getSequenceNumber());
            // A null token count, user id or valid flag becomes 0, so a new message carries valid
            // 0 and is matched by the queries below.
            entity.set("token_count", message.getTokenCount() != null ? message.getTokenCount() : 0);
            entity.set("create_user", message.getCreateUser() != null ? message.getCreateUser() : 0L);
            entity.set("modified_user", message.getModifiedUser() != null ? message.getModifiedUser() : 0L);
            entity.set("valid", message.getValid() != null ? message.getValid() : 0);

            int id = DbClient.use().insert(entity);
            LOGGER.debug("Inserted message with ID: {} for conversation: {}", id, message.getConversationId());
            return id;
        } catch (Exception e) {
            LOGGER.error("Error inserting message for conversation: {}", message.getConversationId(), e);
            throw new RuntimeException("Error inserting message", e);
        }
    }

    /**
     * 批量插入消息
     *
     * @param messages 消息实体列表
     */
    public void batchInsert(List<MessageEntity> messages) {
        // A null or empty list returns at once without touching the database.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        try {
            // Messages are inserted one at a time, each through its own call to insert. If one
            // fails, those before it have already been sent, and the RuntimeException from insert
            // is wrapped once more.
            for (MessageEntity message : messages) {
                this.insert(message);
            }
            LOGGER.debug("Batch inserted {} messages", messages.size());
        } catch (Exception e) {
            LOGGER.error("Error batch inserting messages", e);
            throw new RuntimeException("Error batch inserting messages", e);
        }
    }

    /**
     * 根据对话ID查询消息列表
     *
     * @param conversationId 对话ID
     * @return 消息列表，按序号升序排列
     */
    public List<MessageEntity> findByConversationId(String conversationId) {
        try {
            DbEntity where = DbEntity.create("lowcode_ai_messages");
            where.set("conversation_id", conversationId);
            where.set("valid", 0);

            // 按序号升序排列
            Order[] orders = new Order[]{
                    new Order("sequence_number", Direction.ASC)
            };

            // Filtering on conversation_id and valid 0, with sequence_number ascending, returns
            // the conversation's messages in order; for example, rows with sequence numbers 3, 1
            // and 2 come back as 1, 2 and 3.
            List<DbEntity> results = DbClient.use().find(
                    where,
                    LorrorixListHandler.create(),
                    orders,
                    null
            );

            // No rows yields an empty list and never null, so callers can iterate the result
            // directly.
            if (results == null || results.isEmpty()) {
                return new ArrayList<>();
            }

            List<MessageEntity> messages = new ArrayList<>();
            for (DbEntity result : results) {
                messages.add(this.mapToEntity(result));
            }

            return messages;
        } catch (Exception e) {
            LOGGER.error("Error finding messages for conversation: {}", conversationId, e);
            throw new RuntimeException("Error finding messages", e);
        }
    }

    /**
     * 统计对话中的消息数量
     *
     * @param conversationId 对话ID
     * @return 消息数量
     */
    public int countByConversationId(String conversationId) {
        try {
            DbEntity where = DbEntity.create("lowcode_ai_messages");
            where.set("conversation_id", conversationId);
            where.set("valid", 0);

            // The count is the size of the fetched list, so every matching row is loaded just to
            // count it; a null result counts as 0.
            List<DbEntity> results = DbClient.use().find(
                    where,
                    LorrorixListHandler.create(),
                    null,
                    null
            );

            return results != null ? results.size() : 0;
        } catch (Exception e) {
            LOGGER.error("Error counting messages for conversation: {}", conversationId, e);
            throw new RuntimeException("Error counting messages", e);
        }
    }

    /**
     * 将数据库实体映射为消息实体
     *
     * @param dbEntity 数据库实体
     * @return 消息实体
     */
    private MessageEntity mapToEntity(DbEntity dbEntity) {
        // Dates become LocalDateTime in the JVM's default zone and are left unset when the column
        // is null. The other columns are copied by name, with message_role going into role.
        MessageEntity entity = new MessageEntity();

        entity.setId(dbEntity.getLong("id"));
        entity.setConversationId(dbEntity.getStr("conversation_id"));
        entity.setMessageType(dbEntity.getStr("message_type"));
        entity.setRole(dbEntity.getStr("message_role"));
        entity.setContent(dbEntity.getStr("content"));
        entity.setPlanExecutionRecord(dbEntity.getStr("plan_execution_record"));
        entity.setSequenceNumber(dbEntity.getInt("sequence_number"));
        entity.setTokenCount(dbEntity.getInt("token_count"));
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
