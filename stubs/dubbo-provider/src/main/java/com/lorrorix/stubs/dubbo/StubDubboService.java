package com.lorrorix.stubs.dubbo;

import java.util.Map;

/**
 * Stand-in: the interface of a Dubbo provider that the step dubboxConsumer (com.lorrorix.dubbox) calls generically
 * (a real provider can't be had here). Served by {@link StubDubboProvider}, version 1.0.0.
 */
public interface StubDubboService {

    /**
     * Plain form (conf interfaceName/version/method/args/parameterTypes):
     * parameterTypes ["java.lang.String", "java.lang.Integer"].
     * Answers {text: the text repeated `times` times joined by a space, length: its length,
     * attachments: the RpcContext attachments received (additionalInformation pairs arrive there)}.
     */
    Map<String, Object> repeat(String text, Integer times);

    /**
     * Low-code form (conf lowcodeProjectId/lowcodeModule set): the step sends (Long projectId, String code,
     * String paramsJson) without parameter types, so this name is unique in the interface.
     * Answers {projectId, code, params: paramsJson parsed, paramCount, summary, attachments}.
     */
    Map<String, Object> executionModule(Long projectId, String code, String paramsJson);
}
