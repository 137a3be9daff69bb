/*
 * Keeps chat history per session in a concurrent map of lists, locking each list while it is read
 * or appended, and hands callers copies.
 */
package com.lorrorix.lowcode.ai.server.core;

import dev.langchain4j.data.message.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的会话历史存储
 */
public class InMemoryConversationStore implements ConversationStore {

    private final ConcurrentHashMap<String, List<ChatMessage>> histories = new ConcurrentHashMap<>();

    @Override
    public List<ChatMessage> getHistory(String sessionId) {
        // A null or unknown session yields a new empty list, and the map is not changed.
        List<ChatMessage> history = sessionId == null ? null : histories.get(sessionId);
        if (history == null) {
            return new ArrayList<>();
        }
        // Copies under the list's lock, so callers never hold the live list.
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    @Override
    public void append(String sessionId, ChatMessage message) {
        // computeIfAbsent makes concurrent first appends share one list; a null sessionId throws
        // NullPointerException here.
        List<ChatMessage> history = histories.computeIfAbsent(sessionId, key -> new ArrayList<>());
        synchronized (history) {
            history.add(message);
        }
    }

    @Override
    public void clear(String sessionId) {
        histories.remove(sessionId);
    }
}
