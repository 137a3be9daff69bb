/*
 * Declares per-session chat history storage: read a session's messages, append one, or clear them.
 */
package com.lorrorix.lowcode.ai.server.core;

import dev.langchain4j.data.message.ChatMessage;

import java.util.List;

public interface ConversationStore {

    List<ChatMessage> getHistory(String sessionId);

    void append(String sessionId, ChatMessage message);

    void clear(String sessionId);
}
