/*
 * Entry points for parse tasks: submit one, fetch one, or list a project's tasks as detail views.
 * The two sync variants return a SyncParseResultVO, one built from a create command and one from
 * an uploaded file plus project and user ids, and are documented to block until the task finishes.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.dto.command.ParseTaskCreateCommand;
import com.lorrorix.visualization.vo.ParseTaskDetailVO;
import com.lorrorix.visualization.vo.SyncParseResultVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface LowcodeCodeVisualParseTaskService {

    ParseTaskDetailVO submitTask(ParseTaskCreateCommand command, Long userId);

    ParseTaskDetailVO getTask(Long taskId);

    List<ParseTaskDetailVO> listTasks(Long projectId);

    /**
     * 同步解析：提交任务 -> 阻塞等待完成 -> 返回解析结果。
     */
    SyncParseResultVO submitTaskSync(ParseTaskCreateCommand command, Long userId);

    /**
     * 同步解析（文件上传版）：直接接收上传的文件，执行同步解析并返回解析结果。
     *
     * @param file       上传的文件
     * @param projectId  项目 ID
     * @param userId     用户 ID
     * @return 同步解析结果
     */
    SyncParseResultVO submitTaskSyncByFile(MultipartFile file, Long projectId, Long userId);

}
