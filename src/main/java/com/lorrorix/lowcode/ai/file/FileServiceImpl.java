/*
 * Saves an uploaded multipart file in a folder named after the session, inside the configured temp
 * directory. It first checks that both the session folder and the file name, stripped of any
 * directory part, resolve inside that area. It then finds a free name by adding numeric suffixes
 * and writes the file. It returns the stored path, the final name and the upload time.
 */
package com.lorrorix.lowcode.ai.file;

import com.lorrorix.common.util.tool.core.date.DateUtil;
import com.lorrorix.lowcode.ai.file.dto.FileUploadResult;
import com.lorrorix.lowcode.util.GlobalConf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileServiceImpl implements FileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileServiceImpl.class);

    @Override
    public FileUploadResult uploadFile(MultipartFile filePart, String sessionId) throws IOException {
        // 构建目录路径: {TEMP_DIRECTORY}/{sessionId}/
        Path baseDirectory = Paths.get(GlobalConf.TEMP_DIRECTORY).toAbsolutePath().normalize();
        Path directoryPath = Paths.get(GlobalConf.TEMP_DIRECTORY, sessionId);
        Path normalizedDirectory = directoryPath.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before they are compared, so a session id
        // such as "../x" resolves outside the base and is rejected with an IOException.
        if (!normalizedDirectory.startsWith(baseDirectory)) {
            throw new IOException("Invalid session id: " + sessionId);
        }

        // 创建目录（如果不存在）
        if (!Files.exists(directoryPath)) {
            // createDirectories also creates any missing parents, and it runs only when the
            // session folder is absent.
            Files.createDirectories(directoryPath);
            LOGGER.info("Created directory: {}", directoryPath);
        }

        // 处理文件名重复
        String originalFilename = filePart.getOriginalFilename();
        // 去掉客户端传入的目录部分，防止写到目标目录之外
        if (originalFilename != null) {
            // Keeps only the text after the later of the last '/' and the last '\'. For
            // "a/b\c.txt" the index is 3, so the name becomes "c.txt". With neither separator,
            // max(-1,-1)+1 is 0 and the whole name is kept.
            originalFilename = originalFilename.substring(
                    Math.max(originalFilename.lastIndexOf('/'), originalFilename.lastIndexOf('\\')) + 1);
        }
        Path filePath = directoryPath.resolve(originalFilename != null ? originalFilename : "");
        // The resolved file must sit directly in the session folder. A null or empty name resolves
        // to the folder itself, and ".." resolves to its parent, so both fail this parent check.
        if (!normalizedDirectory.equals(filePath.toAbsolutePath().normalize().getParent())) {
            throw new IOException("Invalid file name: " + originalFilename);
        }
        int counter = 1;
        // Each retry rebuilds the name from the original, so "report.pdf" becomes "report_1.pdf",
        // then "report_2.pdf". A name ending in a dot, such as "a.", becomes "a_1".
        while (Files.exists(filePath)) {
            String nameWithoutExt = getNameWithoutExtension(originalFilename);
            String extension = getFileExtension(originalFilename);
            String newFilename = nameWithoutExt + "_" + counter + extension;
            filePath = directoryPath.resolve(newFilename);
            counter++;
        }

        // 保存文件
        filePart.transferTo(filePath);
        // The size is read from the stored file after transferTo has written it.
        long fileSize = Files.size(filePath);

        // 统一路径分隔符为 "/"
        String relativePath = filePath.toString().replace("\\", "/");

        LOGGER.info("File uploaded successfully: {}, size: {} bytes", relativePath, fileSize);

        // 构建上传结果
        FileUploadResult result = new FileUploadResult();
        // The path keeps whatever form TEMP_DIRECTORY gives it, with backslashes turned into '/'.
        result.setPath(relativePath);
        // This name differs from the client's name when a numeric suffix was added.
        result.setFilename(filePath.getFileName().toString());
        result.setUploadedAt(DateUtil.now());
        return result;
    }

    private String getNameWithoutExtension(String filename) {
        int lastDotIndex = filename.lastIndexOf('.');
        // A dot at index 0, as in ".env", is not treated as an extension separator, so the whole
        // name is returned.
        if (lastDotIndex > 0) {
            return filename.substring(0, lastDotIndex);
        }
        return filename;
    }

    private String getFileExtension(String filename) {
        int lastDotIndex = filename.lastIndexOf('.');
        // Requires a dot after the first character and before the last one. So "archive.tar.gz"
        // gives ".gz", while "a." and ".env" give an empty string.
        if (lastDotIndex > 0 && lastDotIndex < filename.length() - 1) {
            return filename.substring(lastDotIndex);
        }
        return "";
    }
}
