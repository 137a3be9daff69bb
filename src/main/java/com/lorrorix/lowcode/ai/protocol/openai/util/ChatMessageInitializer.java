package com.lorrorix.lowcode.ai.protocol.openai.util;

import com.lorrorix.lowcode.ai.core.engine.ParameterReplacer;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.protocol.openai.request.OpenAiChatCompletionRequest;
import com.lorrorix.lowcode.ai.server.core.ConversationStore;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat 消息初始化工具类
 * 
 * 职责：
 * - 从 Plan 配置中加载 System Message
 * - 从会话存储加载对话历史
 * - 将请求中的消息转换为 UserMessage
 * - 判断是否为新会话
 */
public class ChatMessageInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatMessageInitializer.class);

    private ChatMessageInitializer() {
        // 工具类，禁止实例化
    }

    /**
     * 初始化 Chat 消息列表
     * 
     * @param plan Plan 对象（用于获取 System Message）
     * @param conversationId 会话 ID
     * @param conversationStore 会话存储（用于加载历史）
     * @param requestMessages 请求中的消息列表（UserMessage）
     * @param replacementParams 参数替换映射表
     * @return 初始化后的消息列表
     */
    public static List<ChatMessage> initializeMessages(
            Plan plan,
            String conversationId,
            ConversationStore conversationStore,
            List<OpenAiChatCompletionRequest.Message> requestMessages,
            Map<String, String> replacementParams) {
        // The result order is fixed: an optional SystemMessage first, then the stored history,
        // then the request messages.
        List<ChatMessage> initialMessages = new ArrayList<>();

        // 判断是否为新会话
        List<ChatMessage> conversationHistory = conversationStore.getHistory(conversationId);
        // A null history and an empty history both count as a new conversation.
        boolean isNewConversation = (conversationHistory == null || conversationHistory.isEmpty());

        // 准备 System Message 内容
        String systemContent = null;
        // System content comes only from the first step's requirement. If there are no steps or
        // the requirement is blank, no SystemMessage is produced.
        if (plan.getSteps() != null && !plan.getSteps().isEmpty()) {
            String stepRequirement = plan.getSteps().get(0).getStepRequirement();
            if (stepRequirement != null && !stepRequirement.isBlank()) {
                systemContent = ParameterReplacer.replace(stepRequirement, replacementParams);
            }
        }

        // 根据会话历史状态处理 System Message
        if (isNewConversation) {
            // 新会话：添加 System Message
            if (systemContent != null) {
                initialMessages.add(new SystemMessage(systemContent));
                LOGGER.debug("新会话，添加 SystemMessage: conversationId={}", conversationId);
            }
        } else {
            // 已有会话：检查历史中是否有 System Message
            boolean historyHasSystemMessage = conversationHistory.get(0) instanceof SystemMessage;
            
            if (!historyHasSystemMessage && systemContent != null) {
                // 会话历史中没有 SystemMessage，但 Plan 配置了，补充 System Message
                initialMessages.add(new SystemMessage(systemContent));
                LOGGER.debug("已有会话但无 SystemMessage，补充: conversationId={}", conversationId);
            }
            
            // 加载对话历史
            initialMessages.addAll(conversationHistory);
        }

        // 添加请求中的消息（UserMessage）
        if (requestMessages != null) {
            // Every request message becomes a UserMessage whatever its role, and its content is
            // passed through unchanged.
            for (OpenAiChatCompletionRequest.Message msg : requestMessages) {
                initialMessages.add(new UserMessage(msg.getContent()));
            }
        }

        return initialMessages;
    }

    /**
     * 判断是否为新会话
     * 
     * @param conversationId 会话 ID
     * @param conversationStore 会话存储
     * @return true 如果是新会话
     */
    public static boolean isNewConversation(String conversationId, ConversationStore conversationStore) {
        List<ChatMessage> history = conversationStore.getHistory(conversationId);
        // This applies the same new-conversation rule as initializeMessages but fetches the
        // history again.
        return (history == null || history.isEmpty());
    }
}
