package com.lorrorix.visualization.service;

import com.lorrorix.visualization.writeback.ProjectGenConfig;

import org.springframework.web.multipart.MultipartFile;

/**
 * 批量代码生成服务
 *
 * <p>接收压缩包（含多个 JSON 文件），
 * 批量转换为 MethodFlowGraph 并生成 Java 代码骨架到内存 ZIP。
 */
public interface BatchCodeGenerateService {

    /**
     * 批量生成代码（使用默认配置）
     *
     * @param projectId 项目 ID
     * @param file      上传的压缩包文件（支持 .zip/.tar.gz/.tgz）
     * @return 内存中的 ZIP 文件字节数组
     */
    byte[] batchGenerate(Long projectId, MultipartFile file);

    /**
     * 批量生成代码（带自定义配置）
     *
     * @param projectId 项目 ID
     * @param file      上传的压缩包文件（支持 .zip/.tar.gz/.tgz）
     * @param config    项目级生成配置，为 null 时使用默认值
     * @return 内存中的 ZIP 文件字节数组
     */
    byte[] batchGenerate(Long projectId, MultipartFile file, ProjectGenConfig config);
}
