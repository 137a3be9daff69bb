/*
 * Unpacks a ZIP or gzip-compressed tar archive into a fresh temporary directory, finds the
 * src/main/java source roots below it, and deletes the tree afterwards. extractArchive dispatches
 * on the type string to extractZip or extractTarGz. Both pass every entry name through newFile,
 * which rejects names that resolve outside the output directory, so one bad entry aborts the
 * extraction with an IOException. findSourceRoots walks the extracted tree depth-first and prunes
 * directories that shouldExclude rejects. cleanupExtractDir removes a directory that
 * extractArchive returned.
 */
package com.lorrorix.visualization.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SourceArchiveManager {

    private static final Logger log = LoggerFactory.getLogger(SourceArchiveManager.class);

    /**
     * Matched against a directory's simple name only, so a folder named build is pruned wherever
     * it sits unless its path lies under a src/main/java tree.
     */
    private static final Set<String> EXCLUDED_DIRS = new HashSet<>(Arrays.asList(
            "target", "build", ".git", "node_modules", "generated-sources",
            "out", "dist", "logs", ".idea", ".mvn", ".gradle"
    ));

    /**
     * Matched as substrings of the slash-normalised absolute path, so these test trees and every
     * directory below them are pruned.
     */
    private static final Set<String> EXCLUDED_PATH_SEGMENTS = new HashSet<>(Arrays.asList(
            "src/test/java", "src/test/resources"
    ));

    /**
     * The type is matched case-insensitively against zip, tar.gz or tgz, and anything else throws
     * IllegalArgumentException. Each call gets its own vis-extract- temp directory, which the
     * caller owns and can remove with cleanupExtractDir.
     */
    public File extractArchive(File archiveFile, String archiveType) throws IOException {
        if (archiveFile == null || !archiveFile.exists()) {
            throw new IllegalArgumentException("Archive file does not exist: " + archiveFile);
        }

        Path tempDir = Files.createTempDirectory("vis-extract-");
        File outputDir = tempDir.toFile();

        log.info("Extracting archive {} to {}", archiveFile.getName(), outputDir.getAbsolutePath());

        if ("zip".equalsIgnoreCase(archiveType)) {
            extractZip(archiveFile, outputDir);
        } else if ("tar.gz".equalsIgnoreCase(archiveType) ||
                   "tgz".equalsIgnoreCase(archiveType)) {
            extractTarGz(archiveFile, outputDir);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported archive type: " + archiveType + ". Supported: zip, tar.gz");
        }

        log.info("Archive extracted successfully to {}", outputDir.getAbsolutePath());
        return outputDir;
    }

    private void extractZip(File zipFileInput, File outputDir) throws IOException {
        // The charset is settled before extraction so that entry names decode the same way when
        // their targets are resolved.
        Charset charset = detectZipCharset(zipFileInput);

        try (ZipFile zf = new ZipFile(zipFileInput, charset)) {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry name is resolved against outputDir before anything is written, and an
                // entry that escapes it throws and stops the loop.
                File targetFile = newFile(outputDir, entry.getName());

                if (entry.isDirectory()) {
                    if (!targetFile.mkdirs() && !targetFile.isDirectory()) {
                        log.warn("Failed to create directory: {}", targetFile);
                    }
                } else {
                    // Ensure parent directory exists
                    File parent = targetFile.getParentFile();
                    // A zip need not contain explicit directory entries, so parent folders are
                    // created on demand. A failure here is only logged, and the FileOutputStream
                    // below then fails.
                    if (!parent.exists() && !parent.mkdirs()) {
                        log.warn("Failed to create parent directory: {}", parent);
                    }

                    try (InputStream is = zf.getInputStream(entry);
                         FileOutputStream fos = new FileOutputStream(targetFile)) {
                        int len;
                        // read returns -1 at the end of the entry, and the 8 KB buffer is reused
                        // across entries.
                        while ((len = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }

    private Charset detectZipCharset(File zipFileInput) {
        // Opening with UTF-8 and enumerating the entries forces every name to be decoded. Any
        // exception, including one from a file that cannot be opened as a zip, selects GBK
        // instead.
        try (ZipFile zf = new ZipFile(zipFileInput, StandardCharsets.UTF_8)) {
            // Try to read all entry names with UTF-8
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                // Iterating decodes each name, and the returned value itself is unused.
                entries.nextElement().getName();
            }
            return StandardCharsets.UTF_8;
        } catch (Exception e) {
            log.info("ZIP entry names not UTF-8 compatible, falling back to GBK: {}", zipFileInput.getName());
            return Charset.forName("GBK");
        }
    }

    private void extractTarGz(File tarGzFile, File outputDir) throws IOException {
        try (GZIPInputStream gzis = new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(tarGzFile)));
             DataInputStream dis = new DataInputStream(gzis)) {

            // A tar is a sequence of 512-byte header blocks, each followed by the entry's data
            // padded to a multiple of 512 bytes.
            byte[] header = new byte[512];
            byte[] buffer = new byte[8192];
            // GNU 长文件名（'L'）或 pax 扩展头（'x'）中给出的下一个条目的完整路径
            String longName = null;

            while (true) {
                // Read 512-byte header block
                int read = 0;
                // A single read may return fewer bytes than requested, so this loops until the
                // block is full or the stream ends. A partial final block ends extraction.
                while (read < 512) {
                    int n = dis.read(header, read, 512 - read);
                    if (n < 0) break;
                    read += n;
                }
                if (read < 512) break;

                // Check for end-of-archive (all zeros)
                boolean allZero = true;
                for (int i = 0; i < 512; i++) {
                    if (header[i] != 0) {
                        allZero = false;
                        break;
                    }
                }
                if (allZero) break;

                // Parse the header
                String name = new String(header, 0, 100).trim();
                // trim on the NUL-padded 100-byte name field also strips NULs, since they sort
                // below space. An empty name ends extraction.
                if (name.isEmpty()) break;

                // Handle long names from POSIX extensions (prefix field)
                String prefix = new String(header, 345, 155).trim();
                // The ustar prefix field at offset 345 holds leading path components for long
                // names, and it is joined to the name with a slash.
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }

                String sizeStr = new String(header, 124, 12).trim();
                long size = 0;
                if (!sizeStr.isEmpty()) {
                    try {
                        // The size is octal text, so for example 00000001750 parses to 1000 bytes.
                        // Unparseable text counts as 0.
                        size = Long.parseLong(sizeStr.replace("\0", "").trim(), 8);
                    } catch (NumberFormatException e) {
                        size = 0;
                    }
                }

                byte typeFlag = header[156];
                // L is a GNU long-name record, x is a pax per-entry header and g is a pax global
                // header. All three carry data but create no file, and the data of g is read and
                // dropped.
                if (typeFlag == 'L' || typeFlag == 'x' || typeFlag == 'g') {
                    // 扩展头记录不是文件：读出其中的路径留给下一个条目，再跳过填充
                    String data = new String(dis.readNBytes((int) size), StandardCharsets.UTF_8);
                    // This skips the payload's padding. A 1000-byte payload leaves 1000 % 512 =
                    // 488, so 24 bytes are skipped. A 1024-byte payload skips 0 because of the
                    // outer % 512.
                    dis.skipBytes((int) ((512 - size % 512) % 512));
                    if (typeFlag == 'L') {
                        longName = data.replace("\0", "");
                    } else if (typeFlag == 'x') {
                        for (String record : data.split("\n")) {
                            int eq = record.indexOf("=");
                            // A pax record looks like "30 path=a/b/File.java". The key runs from
                            // just after the first space to the first equals sign, and only path
                            // is kept.
                            if (eq > 0 && record.substring(record.indexOf(' ') + 1, eq).equals("path")) {
                                longName = record.substring(eq + 1);
                            }
                        }
                    }
                    continue;
                }
                // A pending long name overrides the header name for exactly one following entry
                // and is then cleared.
                if (longName != null) {
                    name = longName;
                    longName = null;
                }
                boolean isDir = (typeFlag == '5') || name.endsWith("/");

                File targetFile = newFile(outputDir, name);

                if (isDir) {
                    if (!targetFile.mkdirs() && !targetFile.isDirectory()) {
                        log.warn("Failed to create directory: {}", targetFile);
                    }
                } else {
                    File parent = targetFile.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        log.warn("Failed to create parent directory: {}", parent);
                    }

                    // Copies exactly size bytes, reading at most one buffer at a time so the next
                    // header is not consumed. An early end of stream stops the copy.
                    try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                        long remaining = size;
                        while (remaining > 0) {
                            int toRead = (int) Math.min(buffer.length, remaining);
                            int n = dis.read(buffer, 0, toRead);
                            if (n < 0) break;
                            fos.write(buffer, 0, n);
                            remaining -= n;
                        }
                    }
                }

                // Skip padding to 512-byte boundary
                long padding = (512 - size % 512) % 512;
                // Uses the same padding rule as for extension records, and directory entries skip
                // nothing here.
                if (padding > 0 && !isDir) {
                    dis.skipBytes((int) padding);
                }
            }
        }
    }

    /**
     * Canonicalises both paths, which resolves .. and symbolic links, and requires the entry to
     * land inside destinationDir. For destinationDir /tmp/vis-extract-1, the entry ../x resolves
     * to /tmp/x and throws. Appending the separator stops a sibling such as /tmp/vis-extract-12
     * from passing the prefix test.
     */
    private File newFile(File destinationDir, String entryName) throws IOException {
        File destFile = new File(destinationDir, entryName);
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        if (!destFilePath.startsWith(destDirPath + File.separator)
                && !destFilePath.equals(destDirPath)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return destFile;
    }

    /**
     * Null and non-directories are never excluded. For example, /p/src/main/java/com/acme/build is
     * kept as a package, while /p/build and anything under /p/src/test/java are excluded.
     */
    public boolean shouldExclude(File dir) {
        if (dir == null || !dir.isDirectory()) return false;
        String name = dir.getName();
        String path = dir.getAbsolutePath().replace('\\', '/');
        // 源码根目录下的同名目录是 Java 包（如 com/example/build），不排除
        if (EXCLUDED_DIRS.contains(name) && !path.contains("/src/main/java/")) return true;
        for (String seg : EXCLUDED_PATH_SEGMENTS) {
            if (path.contains(seg)) return true;
        }
        return false;
    }

    /**
     * Returns every existing src/main/java directory at any depth, in pre-order, so a multi-module
     * project yields one root per module. An empty list means none was found.
     */
    public List<File> findSourceRoots(File projectRoot) {
        List<File> sourceRoots = new ArrayList<>();
        findSourceRootsRecursive(projectRoot, sourceRoots);
        log.debug("Found {} source roots under {}", sourceRoots.size(), projectRoot.getAbsolutePath());
        return sourceRoots;
    }

    private void findSourceRootsRecursive(File dir, List<File> result) {
        // Pruning happens before the lookup, so an excluded directory contributes neither its own
        // src/main/java nor any root below it.
        if (dir == null || !dir.isDirectory() || shouldExclude(dir)) return;

        File srcMainJava = new File(dir, "src/main/java");
        if (srcMainJava.exists() && srcMainJava.isDirectory()) {
            result.add(srcMainJava);
        }

        // Recursion continues into a found source root as well. listFiles returns null on an I/O
        // error, which is treated as having no children.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    findSourceRootsRecursive(child, result);
                }
            }
        }
    }

    /**
     * Exceptions from the deletion are logged rather than rethrown, so the caller does not see a
     * cleanup failure.
     */
    public void cleanupExtractDir(File extractDir) {
        if (extractDir != null && extractDir.exists()) {
            try {
                deleteRecursive(extractDir);
                log.debug("Cleaned up extract directory: {}", extractDir.getAbsolutePath());
            } catch (Exception e) {
                log.warn("Failed to cleanup extract directory: {}", extractDir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. Its
     * boolean result is ignored, so leftovers go unreported.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }
}
