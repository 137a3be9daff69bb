/*
 * Accepts a multipart file upload tied to a session and wraps FileService's result in a
 * CommonResponse with a generated trace id. The session id is read as its own multipart part, and
 * an IOException from the service propagates out of the handler.
 */
package com.lorrorix.lowcode.ai.protocol.openai.controller;

import com.lorrorix.lowcode.ai.file.FileService;
import com.lorrorix.lowcode.ai.file.dto.FileUploadResult;
import com.lorrorix.lowcode.ai.protocol.openai.response.CommonResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * OpenAI Files API Adapter
 * <p>
 * Implements OpenAI-compatible Files API endpoints.
 * Provides file upload functionality.
 * </p>
 */
@RestController
@RequestMapping("/biz/v1/files")
public class LorrorixOpenAiFilesController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LorrorixOpenAiFilesController.class);

    @Autowired
    private FileService fileService;

    /**
     * 上传文件
     * <p>
     * 支持文件上传接口，需要传入 sessionId。
     * </p>
     *
     * @param file  上传的文件
     * @param sessionId Session ID
     * @return 文件上传结果
     * @throws IOException 文件读取异常
     */
    @CrossOrigin(originPatterns = "*")
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ResponseBody
    public CommonResponse<FileUploadResult> uploadFile(
            @RequestParam("file") MultipartFile file,
            @RequestPart("sessionId")String sessionId) throws IOException {
        
        // All handling of the upload happens inside FileService; the controller passes the file
        // and session id through unchanged.
        FileUploadResult result = fileService.uploadFile(file, sessionId);
        
        // 生成traceId
        String traceId = "200-" + System.currentTimeMillis();
        // The trace id is "200-" followed by the current epoch milliseconds, so two uploads in the
        // same millisecond share one id.
        return CommonResponse.success(result, traceId);
    }
}
