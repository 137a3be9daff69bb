package com.lorrorix.stubs.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Dubbo 2.6 provider that the step dubboxConsumer (com.lorrorix.dubbox) calls generically: serves
 * {@link StubDubboService} (version 1.0.0) over the dubbo protocol (port 20880), registered in the Redis registry
 * (redis://127.0.0.1:6379), application "lorrorix-stub-provider", QoS off.
 * Tests start it in their JVM with {@link #start()} and end it with {@link #stop()}; standalone:
 * java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED
 *   -cp target/test-classes:$(cat cp.txt) com.lorrorix.stubs.dubbo.StubDubboProvider [registry] [port]
 */
public class StubDubboProvider implements StubDubboService {

    public static final String REGISTRY = "redis://127.0.0.1:6379";
    public static final int PORT = 20880;
    public static final String VERSION = "1.0.0";

    private static ServiceConfig<StubDubboService> service;

    public static synchronized void start() {
        start(REGISTRY, PORT);
    }

    public static synchronized void start(String registryAddress, int port) {
        if (service != null) {
            return;
        }
        ApplicationConfig application = new ApplicationConfig("lorrorix-stub-provider");
        application.setQosEnable(false);
        ServiceConfig<StubDubboService> config = new ServiceConfig<>();
        config.setApplication(application);
        config.setRegistry(new RegistryConfig(registryAddress));
        config.setProtocol(new ProtocolConfig("dubbo", port));
        config.setInterface(StubDubboService.class);
        config.setRef(new StubDubboProvider());
        config.setVersion(VERSION);
        config.export();
        service = config;
    }

    public static synchronized void stop() {
        if (service != null) {
            service.unexport();
            service = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? args[0] : REGISTRY, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(StubDubboProvider::stop));
        System.out.println("Dubbo stand-in provider " + StubDubboService.class.getName() + ":" + VERSION + " is up");
        Thread.currentThread().join();
    }

    @Override
    public Map<String, Object> repeat(String text, Integer times) {
        String joined = String.join(" ", Collections.nCopies(times == null ? 1 : Math.max(times, 0), text));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("text", joined);
        answer.put("length", joined.length());
        answer.put("attachments", attachments());
        return answer;
    }

    @Override
    public Map<String, Object> executionModule(Long projectId, String code, String paramsJson) {
        JSONObject params = paramsJson == null ? null : JSON.parseObject(paramsJson);
        if (params == null) {
            params = new JSONObject();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("projectId", projectId);
        answer.put("code", code);
        answer.put("params", new LinkedHashMap<>(params));
        answer.put("paramCount", params.size());
        answer.put("summary", "module " + code + " of project " + projectId + " ran with " + params.keySet());
        answer.put("attachments", attachments());
        return answer;
    }

    private static Map<String, String> attachments() {
        return new TreeMap<>(RpcContext.getContext().getAttachments());
    }
}
