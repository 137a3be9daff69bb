/*
 * Exercises OceanstorManager only through stored runMethodProcess modules on the oceanstorManager
 * bean. Nine modules are stored under a fixed project before each test and run through
 * ModularityManager.executionModule. A local S3 server process started by S3StandIn serves the
 * bucket, and the returned signed URLs are fetched over HTTP to check stored bytes. The tests
 * cover thumbnails at the configured widths, an explicit thumbnail upload, chunk merges that
 * succeed or fail, cleanup of merge work directories under GlobalConf.TEMP_DIRECTORY, and per-task
 * upload progress values.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.config.OceanstorConfig;
import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.util.GlobalConf;
import com.lorrorix.lowcode.web.manager.ModularityManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OceanstorManager 经低代码模块（runMethodProcess）对 S3 替身（路径风格、V4 签名）的上传、缩略图、下载、合并分片、删除、上传进度
 */
@SpringBootTest
class OceanstorManagerTest {

    /**
     * Module rows in this class are stored under this project id, so modules() resets only its own
     * rows.
     */
    private static final long PROJECT = 7007L;

    @TempDir
    static Path dir;

    private static Process standIn;

    @Autowired
    private ModularityManager modularityManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * This is read only to get the parsed thumbnail widths, which the thumbnail test expects to be
     * 200 and 400.
     */
    @Autowired
    private OceanstorConfig oceanstorConfig;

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
        // Deleting first matters because storeModule always inserts a new row.
        jdbcTemplate.update("delete from lowcode_base_module where project_id = ?", PROJECT);
        // Names follow the method's parameter order; expires is passed as the last argument.
        store("upload", "uploadFile", "fileName", "path", "bucket", "folder", "autoCover", "isChunk", "chunkIndex", "expires");
        store("thumbnailUrl", "getThumbnailUrl", "bucket", "key", "width", "expires");
        store("uploadThumbnail", "uploadThumbnail", "fileName", "path", "bucket", "folder", "autoCover", "width", "expires");
        store("download", "downloadFile", "bucket", "key", "name");
        store("merge", "mergeChunk", "bucket", "folder", "fileName", "autoCover", "chunkTotal", "chunkIdentifier");
        store("remove", "removeFile", "bucket", "key");
        store("setProgress", "setUploadProgress", "taskId", "progress");
        store("getProgress", "getUploadProgress", "taskId");
        store("clearProgress", "clearUploadProgress", "taskId");
    }

    private void store(String code, String method, String... params) {
        S3StandIn.storeModule(jdbcTemplate, PROJECT, "oceanstorManager", code, method, params);
    }

    /**
     * Asserts success, reporting the module's message on failure, and returns the whole result as
     * JSON so callers pick "data" as an object, a string or an int.
     */
    private JSONObject run(String code, String params) {
        ModularityResult result = modularityManager.executionModule(PROJECT, code, JSONObject.parseObject(params), null);
        assertTrue(result.isSuccess(), code + ": " + result.getMsg());
        return (JSONObject) JSONObject.toJSON(result);
    }

    /**
     * Every upload passes expires 300, which appears as X-Amz-Expires=300 in the signed URL.
     * "more" must begin with a comma.
     */
    private JSONObject upload(String name, byte[] bytes, String folder, String more) throws Exception {
        Path file = Files.write(dir.resolve(name), bytes);
        return run("upload", "{'fileName':'" + name + "','path':'" + file + "','bucket':'lorrorix','folder':'" + folder
                + "','expires':'300'" + more + "}").getJSONObject("data");
    }

    /**
     * Fills the left half with orange so the image is not uniform, and returns it as PNG bytes. A
     * 500 x 250 source scaled to width 200 should be 100 high.
     */
    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage image(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    void uploadedFileIsServedAtItsSignedUrl() throws Exception {
        byte[] text = "hello obs".getBytes(StandardCharsets.UTF_8);
        JSONObject file = upload("hello.txt", text, "docs", "");
        assertTrue(file.getString("fileName").startsWith("docs/") && file.getString("fileName").endsWith(".txt"));
        assertEquals(text.length, file.getIntValue("fileSize"));
        // The signed URL must carry the requested lifetime in its query string.
        assertTrue(file.getString("url").contains("X-Amz-Expires=300"), file.getString("url"));
        assertArrayEquals(text, S3StandIn.fetch(file.getString("url")));
    }

    @Test
    void pngUploadMakesAThumbnailOfEachConfiguredWidth() throws Exception {
        // isChunk false marks a whole-file upload; thumbnails are only checked later by polling,
        // because they may not exist yet when the upload returns.
        String key = upload("pic.png", png(500, 250), "img", ",'isChunk':false").getString("fileName");
        List<Integer> widths = oceanstorConfig.getParsedThumbnailWidths();
        assertEquals(List.of(200, 400), widths);
        for (Integer width : widths) {
            String url = run("thumbnailUrl", "{'bucket':'lorrorix','key':'" + key + "','width':" + width + ",'expires':'300'}").getString("data");
            byte[] thumbnail = null;
            // Polls up to 100 times, 100 ms apart (about 10 s in total), and stops as soon as a
            // fetch returns bytes.
            for (int i = 0; i < 100 && thumbnail == null; i++) {
                thumbnail = S3StandIn.fetch(url);
                Thread.sleep(thumbnail == null ? 100 : 0);
            }
            assertNotNull(thumbnail, "no thumbnail " + width + " of " + key);
            assertEquals(width, image(thumbnail).getWidth());
            // The height checks the aspect ratio: 500 x 250 becomes 200 x 100 at width 200 and 400
            // x 200 at width 400.
            assertEquals(width / 2, image(thumbnail).getHeight());
        }
    }

    @Test
    void uploadThumbnailStoresTheOriginalAndAScaledCopy() throws Exception {
        byte[] original = png(300, 150);
        Path file = Files.write(dir.resolve("photo.png"), original);
        JSONObject result = run("uploadThumbnail", "{'fileName':'photo.png','path':'" + file + "','bucket':'lorrorix','folder':'img2',"
                + "'autoCover':true,'width':120,'expires':'300'}").getJSONObject("data");
        assertEquals("img2/photo.png", result.getString("originalFileName"));
        // The thumbnail key inserts _thumb_ plus the width before the extension: photo.png at
        // width 120 becomes img2/photo_thumb_120.png.
        assertEquals("img2/photo_thumb_120.png", result.getString("thumbnailFileName"));
        assertArrayEquals(original, S3StandIn.fetch(result.getString("originalUrl")));
        byte[] thumbnail = S3StandIn.fetch(result.getString("thumbnailUrl"));
        // The reported size must equal the bytes actually served.
        assertEquals(result.getIntValue("thumbnailFileSize"), thumbnail.length);
        assertEquals(120, image(thumbnail).getWidth());
    }

    @Test
    void downloadWritesTheObjectIntoTheTempDirectory() throws Exception {
        byte[] bytes = "to download".getBytes(StandardCharsets.UTF_8);
        String key = upload("dl.txt", bytes, "docs", ",'autoCover':true").getString("fileName");
        String path = run("download", "{'bucket':'lorrorix','key':'" + key + "','name':'obs-dl.txt'}").getString("data");
        // The download goes to GlobalConf.TEMP_DIRECTORY under the given name.
        assertEquals(Path.of(GlobalConf.TEMP_DIRECTORY, "obs-dl.txt"), Path.of(path));
        assertArrayEquals(bytes, Files.readAllBytes(Path.of(path)));
    }

    @Test
    void mergeChunkJoinsTheChunksInOrderAndDeletesThem() throws Exception {
        // Chunk 1 is uploaded before chunk 0, so the merged text proves joining follows chunkIndex
        // and not upload order.
        upload("part.bin", "second".getBytes(StandardCharsets.UTF_8), "chunk/temp", ",'isChunk':true,'chunkIndex':'1'");
        assertEquals("chunk/temp/part_0.bin", upload("part.bin", "first|".getBytes(StandardCharsets.UTF_8), "chunk/temp",
                ",'isChunk':true,'chunkIndex':'0'").getString("fileName"));
        JSONObject merged = run("merge", "{'bucket':'lorrorix','folder':'merged','fileName':'part.bin','autoCover':true,"
                + "'chunkTotal':'2','chunkIdentifier':'part.bin'}").getJSONObject("data");
        assertEquals("merged/part.bin", merged.getString("fileName"));
        // Chunk 0 "first|" followed by chunk 1 "second".
        assertEquals("first|second", new String(S3StandIn.fetch(merged.getString("url")), StandardCharsets.UTF_8));
        // Chunk 1 is gone after the merge, so merging deletes its chunks.
        assertFalse(modularityManager.executionModule(PROJECT, "download",
                JSONObject.parseObject("{'bucket':'lorrorix','key':'chunk/temp/part_1.bin','name':'chunk.bin'}"), null).isSuccess());
    }

    @Test
    void failedMergeKeepsTheChunksForARetryAndNoMergeLeavesTempFiles() throws Exception {
        // This snapshot is compared at the end, so any chunks_ work directory left by either
        // merge, including the failed one, fails the test.
        Set<String> before = chunkDirs();
        upload("retry.bin", "first|".getBytes(StandardCharsets.UTF_8), "chunk/temp", ",'isChunk':true,'chunkIndex':'0'");
        String merge = "{'bucket':'lorrorix','folder':'merged','fileName':'retry.bin','autoCover':true,'chunkTotal':'2','chunkIdentifier':'retry.bin'}";
        // Only chunk 0 of 2 exists, so this merge fails; the next steps depend on chunk 0 still
        // being there.
        assertFalse(modularityManager.executionModule(PROJECT, "merge", JSONObject.parseObject(merge), null).isSuccess());
        upload("retry.bin", "second".getBytes(StandardCharsets.UTF_8), "chunk/temp", ",'isChunk':true,'chunkIndex':'1'");
        // The retry uses the same request and now finds both chunks, which shows the failed
        // attempt kept chunk 0.
        JSONObject merged = run("merge", merge).getJSONObject("data");
        assertEquals("first|second", new String(S3StandIn.fetch(merged.getString("url")), StandardCharsets.UTF_8));
        assertEquals(before, chunkDirs());
    }

    /** 临时目录下合并分片用的目录 */
    private static Set<String> chunkDirs() {
        // list returns null when the directory does not exist or cannot be read, which is mapped
        // to an empty set.
        String[] names = new File(GlobalConf.TEMP_DIRECTORY).list((parent, name) -> name.startsWith("chunks_"));
        return names == null ? Set.of() : Set.of(names);
    }

    @Test
    void removeFileDeletesTheObject() throws Exception {
        // An empty folder is accepted, and remove works with whatever key the upload returned.
        JSONObject file = upload("gone.txt", "soon gone".getBytes(StandardCharsets.UTF_8), "", "");
        run("remove", "{'bucket':'lorrorix','key':'" + file.getString("fileName") + "'}");
        assertNull(S3StandIn.fetch(file.getString("url")));
    }

    @Test
    void uploadProgressIsKeptPerTaskUntilCleared() {
        // A task that was never set reads as 0.
        assertEquals(0, run("getProgress", "{'taskId':'task-a'}").getIntValue("data"));
        run("setProgress", "{'taskId':'task-a','progress':60}");
        run("setProgress", "{'taskId':'task-b','progress':10}");
        assertEquals(60, run("getProgress", "{'taskId':'task-a'}").getIntValue("data"));
        run("clearProgress", "{'taskId':'task-a'}");
        assertEquals(0, run("getProgress", "{'taskId':'task-a'}").getIntValue("data"));
        // Clearing task-a sets it back to 0 and leaves task-b at 10, so progress is kept per task
        // id.
        assertEquals(10, run("getProgress", "{'taskId':'task-b'}").getIntValue("data"));
    }

    @Test
    void downloadOfMissingKeyAnswersBizErrorAndTheProgramGoesOn() throws Exception {
        // A missing key gives a failed result with code biz_error, and the later upload shows the
        // manager still works.
        ModularityResult missing = modularityManager.executionModule(PROJECT, "download",
                JSONObject.parseObject("{'bucket':'lorrorix','key':'no/such.txt','name':'none.txt'}"), null);
        assertFalse(missing.isSuccess());
        assertEquals("biz_error", missing.getCode());
        byte[] bytes = "still here".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, S3StandIn.fetch(upload("after.txt", bytes, "docs", "").getString("url")));
    }
}
