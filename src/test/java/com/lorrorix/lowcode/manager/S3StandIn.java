/*
 * Starts and stops a node S3-compatible server as a child process, fetches object URLs over HTTP,
 * and inserts modules into lowcode_base_module. The test classes call start in @BeforeAll and stop
 * in @AfterAll, sharing the bucket name and one fixed port.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试辅助：启动/停止 S3 替身 stubs/s3/server.js（端口与 application.yml 中 minio.endpoint、oceanstor.endpoint 一致，
 * 桶 lorrorix，数据放在给定的临时目录），按 HTTP 读取文件地址，以及登记调用管理器方法的模块
 */
class S3StandIn {

    static final String BUCKET = "lorrorix";

    private static final String PORT = "4568";

    /**
     * Polls the log every 200 ms, up to 150 times (about 30 s), for the listening line. It stops
     * early if the process exits, and then destroys the process and throws with the log text. The
     * script path is relative to the working directory.
     */
    static Process start(Path folder) throws Exception {
        File log = folder.resolve("s3.log").toFile();
        // stderr is merged into the log, so startup errors appear in the exception message.
        Process process = new ProcessBuilder("node", "stubs/s3/server.js", PORT, folder.resolve("data").toString(), BUCKET)
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 150; i++) {
            String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
            if (out.contains("S3 stand-in listening on")) {
                return process;
            }
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(200);
        }
        process.destroy();
        throw new IllegalStateException("S3 stand-in did not start (npm ci --prefix stubs/s3?): "
                + Files.readString(log.toPath(), StandardCharsets.UTF_8));
    }

    static void stop(Process process) throws InterruptedException {
        // A null check lets @AfterAll run even when start threw; waitFor lets the process exit
        // fully before the next class starts a server on the same port.
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    /** GET 文件地址：200 返回内容，404 返回 null */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() == 404) {
                return null;
            }
            // Any status other than 200 or 404, such as a rejected signature, throws, so it is not
            // mistaken for a missing object.
            if (connection.getResponseCode() != 200) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** 模块：一个 runMethodProcess 步骤，调用 bean 的 method，参数依次取同名入参 */
    static void storeModule(JdbcTemplate jdbcTemplate, long project, String bean, String code, String method, String... params) {
        // Each name becomes a placeholder, e.g. ("bucket", "key") gives ["${bucket}", "${key}"].
        JSONArray args = new JSONArray();
        for (String param : params) {
            args.add("${" + param + "}");
        }
        // JSONObject(true) keeps insertion order, so the stored JSON lists bean, method and args
        // in that order.
        JSONObject conf = new JSONObject(true);
        conf.fluentPut("bean", bean).fluentPut("method", method).fluentPut("args", args);
        JSONArray processConf = new JSONArray().fluentAdd(new JSONObject(true).fluentPut("name", "runMethodProcess").fluentPut("conf", conf));
        jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code, process_conf, valid) values (?, ?, ?, 0)",
                project, code, processConf.toJSONString());
    }
}
