package com.lorrorix.lowcode.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 测试辅助：启动/停止 S3 替身 stubs/s3/server.js（端口与 application.yml 中 minio.endpoint、oceanstor.endpoint 一致，
 * 桶 lorrorix，数据放在给定的临时目录），以及按 HTTP 读取文件地址
 */
class S3StandIn {

    static final String BUCKET = "lorrorix";

    private static final String PORT = "4568";

    static Process start(Path folder) throws Exception {
        File log = folder.resolve("s3.log").toFile();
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
}
