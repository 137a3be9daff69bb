/*
 * Contract for storing one uploaded multipart file in a per-session folder and reporting where it
 * was stored.
 */
package com.lorrorix.lowcode.ai.file;

import com.lorrorix.lowcode.ai.file.dto.FileUploadResult;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

public interface FileService {
    /**
     * 上传文件
     */
    FileUploadResult uploadFile(MultipartFile filePart, String sessionId) throws IOException;
}
