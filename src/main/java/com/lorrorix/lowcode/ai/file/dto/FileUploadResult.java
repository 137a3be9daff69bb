/*
 * Lombok data holder returned after a file upload: the saved path, the file name and the upload
 * time as formatted text.
 */
package com.lorrorix.lowcode.ai.file.dto;

import lombok.Data;

/**
 * 文件上传结果
 */
@Data
public class FileUploadResult {

    /**
     * 文件保存路径
     */
    private String path;

    private String filename;

    /**
     * 上传时间（yyyy-MM-dd HH:mm:ss）
     */
    private String uploadedAt;
}
