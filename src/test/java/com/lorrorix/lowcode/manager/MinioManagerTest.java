/*
 * Exercises MinioManager only through modules stored in lowcode_base_module. Before each test,
 * five modules are registered under a fixed project, and each is a single runMethodProcess step on
 * the minioManager bean. Tests run them through ModularityManager.executionModule with JSON
 * parameters. One local S3 server process, started by S3StandIn for the whole class, holds the
 * bucket. Results are checked by fetching the returned URLs over HTTP. Source files are first
 * written into the class temp directory and passed to the upload module by path.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.util.GlobalConf;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MinioManager 经低代码模块（runMethodProcess）对 S3 替身的上传、下载、合并分块、删除
 */
@SpringBootTest
class MinioManagerTest {

    /**
     * Every module row in this class is stored under this project id, so modules() can delete and
     * re-insert them without touching other projects.
     */
    private static final long PROJECT = 7006L;

    @TempDir
    static Path dir;

    private static Process standIn;

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = S3StandIn.start(dir);
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        S3StandIn.stop(standIn);
    }

    @BeforeEach
    void modules() {
        // Deleting first keeps each test at exactly one row per code, because storeModule inserts
        // without checking for an existing row.
        jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
        // The parameter names must follow the target method's parameter order, because storeModule
        // turns them into positional ${name} arguments.
        store("upload", "uploadFile", "fileName", "path", "bucket", "folder", "autoCover", "isChunk", "chunkIndex");
        store("uploadBase", "uploadFileBase", "base", "bucket", "folder", "suffix", "autoCover", "isChunk", "chunkIndex", "chunkIdentifier");
        store("download", "downloadFile", "bucket", "key", "name");
        store("merge", "mergeChunk", "bucket", "folder", "fileName", "autoCover", "chunkTotal", "chunkIdentifier");
        store("remove", "removeFile", "bucket", "key");
    }

    private void store(String code, String method, String... params) {
        S3StandIn.storeModule(jdbcTemplate, PROJECT, "minioManager", code, method, params);
    }

    /**
     * Fails the test with the module's message when it does not succeed. Otherwise it converts the
     * whole ModularityResult to JSON, so callers read "data" as an object or a string as needed.
     */
    private JSONObject run(String code, String params) {
        ModularityResult result = modularityManager.executionModule(PROJECT, code, JSONObject.parseObject(params), null);
        assertTrue(result.isSuccess(), code + ": " + result.getMsg());
        return (JSONObject) JSONObject.toJSON(result);
    }

    /**
     * "more" is appended right after the folder's closing quote, so it must start with a comma,
     * e.g. ",'autoCover':true".
     */
    private JSONObject upload(String name, byte[] bytes, String folder, String more) throws Exception {
        Path file = Files.write(dir.resolve(name), bytes);
        return run("upload", "{'fileName':'" + name + "','path':'" + file + "','bucket':'lorrorix','folder':'" + folder + "'" + more + "}")
                .getJSONObject("data");
    }

    @Test
    void uploadedFileAndBase64FileAreServedAtTheirUrls() throws Exception {
        byte[] text = "hello minio".getBytes(StandardCharsets.UTF_8);
        JSONObject file = upload("hello.txt", text, "docs", "");
        // Without autoCover, only the folder prefix and the extension are asserted. With
        // autoCover, as in the download test, the exact key docs/dl.txt is expected.
        assertTrue(file.getString("fileName").startsWith("docs/") && file.getString("fileName").endsWith(".txt"));
        assertEquals(text.length, file.getIntValue("fileSize"));
        assertArrayEquals(text, S3StandIn.fetch(file.getString("url")));

        // The bytes 0 and 0xff are not valid as plain UTF-8 text, so a round trip that decoded the
        // payload as text would not match.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'b', '6', '4'};
        JSONObject base = run("uploadBase", "{'base':'" + Base64.getEncoder().encodeToString(bytes)
                + "','bucket':'lorrorix','folder':'b64','suffix':'bin','autoCover':true}").getJSONObject("data");
        // The key must be the folder, then 32 lowercase hex characters, then the given suffix,
        // even though autoCover is true here.
        assertTrue(base.getString("fileName").matches("b64/[0-9a-f]{32}\\.bin"), base.getString("fileName"));
        assertArrayEquals(bytes, S3StandIn.fetch(base.getString("url")));
    }

    @Test
    void downloadWritesTheObjectIntoTheTempDirectory() throws Exception {
        byte[] bytes = "to download".getBytes(StandardCharsets.UTF_8);
        // With autoCover true the key keeps the given name, so the download below can rely on
        // docs/dl.txt.
        String key = upload("dl.txt", bytes, "docs", ",'autoCover':true").getString("fileName");
        assertEquals("docs/dl.txt", key);
        String path = run("download", "{'bucket':'lorrorix','key':'" + key + "','name':'minio-dl.txt'}").getString("data");
        // The file lands in GlobalConf.TEMP_DIRECTORY under the requested name, not in this test's
        // temp directory.
        assertEquals(Path.of(GlobalConf.TEMP_DIRECTORY, "minio-dl.txt"), Path.of(path));
        assertArrayEquals(bytes, Files.readAllBytes(Path.of(path)));
    }

    @Test
    void mergeChunkComposesTheChunksInOrderAndRemovesThem() throws Exception {
        // 5 * 1024 * 1024 = 5,242,880 bytes, which is the S3 minimum size for a non-final part of
        // a composed object. The seed 7 makes the content repeatable.
        byte[] first = new byte[5 * 1024 * 1024];
        new Random(7).nextBytes(first);
        byte[] last = "last chunk".getBytes(StandardCharsets.UTF_8);
        // A chunk key is the folder, the base name, an underscore and the index, then the
        // extension: big.bin with index 0 becomes chunk/temp/big_0.bin.
        assertEquals("chunk/temp/big_0.bin", upload("big.bin", first, "chunk/temp", ",'isChunk':true,'chunkIndex':'0'").getString("fileName"));
        // Only the absence of a URL is asserted for this chunk upload.
        assertNull(upload("big.bin", last, "chunk/temp", ",'isChunk':true,'chunkIndex':'1'").getString("url"));

        // chunkIdentifier big.bin with chunkTotal 2 selects big_0 and big_1, and the result goes
        // to merged/big.bin.
        JSONObject merged = run("merge", "{'bucket':'lorrorix','folder':'merged','fileName':'big.bin','autoCover':true,"
                + "'chunkTotal':'2','chunkIdentifier':'big.bin'}").getJSONObject("data");
        assertEquals("merged/big.bin", merged.getString("fileName"));
        byte[] whole = S3StandIn.fetch(merged.getString("url"));
        assertEquals(first.length + last.length, whole.length);
        // The tail and the head are compared separately, so swapped chunks would fail even though
        // the total length matches.
        assertArrayEquals(last, Arrays.copyOfRange(whole, first.length, whole.length));
        assertArrayEquals(first, Arrays.copyOf(whole, first.length));
        // The first chunk can no longer be downloaded, which shows the merge deleted its chunks.
        assertFalse(modularityManager.executionModule(PROJECT, "download",
                JSONObject.parseObject("{'bucket':'lorrorix','key':'chunk/temp/big_0.bin','name':'chunk.bin'}"), null).isSuccess());
    }

    @Test
    void removeFileDeletesTheObject() throws Exception {
        JSONObject file = upload("gone.txt", "soon gone".getBytes(StandardCharsets.UTF_8), "", "");
        run("remove", "{'bucket':'lorrorix','key':'" + file.getString("fileName") + "'}");
        // fetch returns null only on 404, so null here means the object is gone.
        assertNull(S3StandIn.fetch(file.getString("url")));
    }

    @Test
    void downloadOfMissingKeyAnswersBizErrorAndTheProgramGoesOn() throws Exception {
        // A missing key comes back as a failed result with code biz_error and the storage error
        // text rather than as an exception.
        ModularityResult missing = modularityManager.executionModule(PROJECT, "download",
                JSONObject.parseObject("{'bucket':'lorrorix','key':'no/such.txt','name':'none.txt'}"), null);
        assertFalse(missing.isSuccess());
        assertEquals("biz_error", missing.getCode());
        assertEquals("The specified key does not exist.", missing.getMsg());
        byte[] bytes = "still here".getBytes(StandardCharsets.UTF_8);
        // A later upload and fetch still succeed, so the failed download left the manager usable.
        assertArrayEquals(bytes, S3StandIn.fetch(upload("after.txt", bytes, "docs", "").getString("url")));
    }
}
