/*
 * REST endpoints under /biz/parse for parse tasks, stored graphs, edit versions and their runtime
 * bindings, package-tree queries, write-back, code generation and conflict checks. Nearly every
 * handler delegates to one service or manager and wraps its return value with buildSuccess, which
 * gives a JSON object with success, code, msg and data fields. Exceptions from those services
 * propagate out of the handlers unchanged. Only batchGenerateCode catches RuntimeException, and it
 * turns it into a 500 response with the same envelope via buildError. getGraphParadigm and
 * listComponentTypes query the DAOs directly and shape their data themselves.
 */
package com.lorrorix.visualization.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.dto.command.ConflictCheckCommand;
import com.lorrorix.visualization.dto.command.EditVersionCreateCommand;
import com.lorrorix.visualization.dto.command.EditVersionDisableCommand;
import com.lorrorix.visualization.dto.command.EditVersionEnableCommand;
import com.lorrorix.visualization.dto.command.EditVersionPublishCommand;
import com.lorrorix.visualization.dto.command.EditVersionUpdateCommand;
import com.lorrorix.visualization.dto.command.ParseTaskCreateCommand;
import com.lorrorix.visualization.dto.command.WriteBackExecuteCommand;
import com.lorrorix.visualization.dto.query.RuntimeBindingQueryDTO;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.manager.ConflictDetectManager;
import com.lorrorix.visualization.service.BatchCodeGenerateService;
import com.lorrorix.visualization.service.LowcodeCodeVisualEditVersionService;
import com.lorrorix.visualization.service.LowcodeCodeVisualGraphStoreService;
import com.lorrorix.visualization.service.LowcodeCodeVisualParseTaskService;
import com.lorrorix.visualization.service.LowcodeCodeVisualRuntimeBindingService;
import com.lorrorix.visualization.service.LowcodeCodeVisualWarningLogService;
import com.lorrorix.visualization.service.PackageTreeQueryService;
import com.lorrorix.visualization.service.WriteBackService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 代码可视化控制器。
 */
@RestController
@RequestMapping("/biz/parse")
public class CodeVisualizationController {

    /**
     * All dependencies are field-injected; the two DAOs are used only by the paradigm and
     * component-type endpoints.
     */
    @Autowired
    private LowcodeCodeVisualParseTaskService parseTaskService;

    @Autowired
    private LowcodeCodeVisualGraphStoreService graphStoreService;

    @Autowired
    private LowcodeCodeVisualEditVersionService editVersionService;

    @Autowired
    private LowcodeCodeVisualRuntimeBindingService runtimeBindingService;

    @Autowired
    private LowcodeCodeVisualWarningLogService warningLogService;

    @Autowired
    private PackageTreeQueryService packageTreeQueryService;

    @Autowired
    private WriteBackService writeBackService;

    @Autowired
    private ConflictDetectManager conflictDetectManager;

    @Autowired
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;

    @Autowired
    private LowcodeCodeVisualMethodIndexDao methodIndexDao;

    @Autowired
    private BatchCodeGenerateService batchCodeGenerateService;

    // ============================ 解析任务 ============================

    @PostMapping("/parse-task/create")
    public JSONObject createParseTask(@RequestBody ParseTaskCreateCommand command) {
        // The second argument is always 0L here, unlike the sync endpoint, which takes userId from
        // the request.
        return buildSuccess(parseTaskService.submitTask(command, 0L));
    }

    /**
     * 同步解析：接收上传文件，同步解析并直接返回结果。
     */
    @PostMapping("/parse-task/sync")
    public JSONObject syncParseTask(
            @RequestParam("file") MultipartFile file,
            @RequestParam("projectId") Long projectId,
            @RequestParam("userId") Long userId) {
        // Takes projectId and userId as request parameters next to the multipart file and passes
        // all three straight to the service.
        return buildSuccess(parseTaskService.submitTaskSyncByFile(file, projectId, userId));
    }

    @GetMapping("/parse-task/{taskId}")
    public JSONObject getParseTask(@PathVariable("taskId") Long taskId) {
        // A null task from the service becomes an empty JSON object in data, not an error
        // response.
        return buildSuccess(parseTaskService.getTask(taskId));
    }

    @GetMapping("/parse-task/{taskId}/warnings")
    public JSONObject getParseTaskWarnings(
            @PathVariable("taskId") Long taskId,
            @RequestParam("projectId") Long projectId) {
        // The warning lookup is scoped to the project and then to the task id.
        return buildSuccess(warningLogService.listByTaskId(projectId, taskId));
    }

    // ============================ 入口图谱 ============================

    @GetMapping("/graphs/entry")
    public JSONObject listEntryGraphs(@RequestParam("projectId") Long projectId) {
        return buildSuccess(graphStoreService.listEntryGraphs(projectId));
    }

    @GetMapping("/graphs/{graphId}")
    public JSONObject getGraph(
            @PathVariable("graphId") String graphId,
            @RequestParam("projectId") Long projectId) {
        // graphId is a string path variable, while projectId comes from the query string.
        return buildSuccess(graphStoreService.getByGraphId(projectId, graphId));
    }

    /** 按 methodKey 获取图谱 */
    @GetMapping("/graphs/by-method-key")
    public JSONObject getGraphByMethodKey(
            @RequestParam("projectId") Long projectId,
            @RequestParam("methodKey") String methodKey) {
        return buildSuccess(graphStoreService.getByMethodKey(projectId, methodKey));
    }

    @GetMapping("/graphs/subflow-links")
    public JSONObject listSubflowLinks(
            @RequestParam("projectId") Long projectId,
            @RequestParam("taskId") Long taskId) {
        return buildSuccess(graphStoreService.listByTaskId(projectId, taskId));
    }

    /** 分页查询指定解析任务下的图谱 */
    @GetMapping("/graphs/page-by-task")
    public JSONObject pageGraphsByTaskId(
            @RequestParam("projectId") Long projectId,
            @RequestParam("taskId") Long taskId,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "pageSize", defaultValue = "200") int pageSize) {
        // page defaults to 0 and pageSize to 200, so a request with neither passes (projectId,
        // taskId, 0, 200) to the service.
        return buildSuccess(graphStoreService.pageDetailByTaskId(projectId, taskId, page, pageSize));
    }

    /** 分页查询整个项目的所有图谱 */
    @GetMapping("/graphs/page-by-project")
    public JSONObject pageGraphsByProjectId(
            @RequestParam("projectId") Long projectId,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "pageSize", defaultValue = "200") int pageSize) {
        // Uses the same paging defaults as the task-scoped endpoint, without the task filter.
        return buildSuccess(graphStoreService.pageDetailByProjectId(projectId, page, pageSize));
    }

    // ============================ 修改版本/绑定 ============================

    @PostMapping("/edit-versions/create")
    public JSONObject createEditVersion(@RequestBody EditVersionCreateCommand command) {
        // Creation returns the service result, while update, publish, enable and disable below
        // return an empty data object once the call completes.
        return buildSuccess(editVersionService.createDraft(command, 0L));
    }

    @PostMapping("/edit-versions/update")
    public JSONObject updateEditVersion(@RequestBody EditVersionUpdateCommand command) {
        editVersionService.saveEdit(command, 0L);
        return buildSuccess(null);
    }

    @PostMapping("/edit-versions/publish")
    public JSONObject publishEditVersion(@RequestBody EditVersionPublishCommand command) {
        // Publish, enable and disable use only the command's id together with the fixed 0L.
        editVersionService.publish(command.getId(), 0L);
        return buildSuccess(null);
    }

    @PostMapping("/edit-versions/enable")
    public JSONObject enableEditVersion(@RequestBody EditVersionEnableCommand command) {
        editVersionService.enable(command.getId(), 0L);
        return buildSuccess(null);
    }

    @PostMapping("/edit-versions/disable")
    public JSONObject disableEditVersion(@RequestBody EditVersionDisableCommand command) {
        editVersionService.disable(command.getId(), 0L);
        return buildSuccess(null);
    }

    @GetMapping("/edit-versions/list")
    public JSONObject listEditVersions(
            @RequestParam("projectId") Long projectId,
            @RequestParam("methodKey") String methodKey) {
        return buildSuccess(editVersionService.listByMethodKey(projectId, methodKey));
    }

    @GetMapping("/runtime-binding/enabled")
    public JSONObject getEnabledBinding(
            @RequestParam("projectId") Long projectId,
            @RequestParam("methodKey") String methodKey) {
        // Two lookups on the same key: this one returns getBinding, while /dispatch below returns
        // getEnabled, the same call the method interceptor uses to pick the version to run.
        return buildSuccess(runtimeBindingService.getBinding(projectId, methodKey));
    }

    @GetMapping("/runtime-binding/dispatch")
    public JSONObject dispatchRuntimeBinding(
            @RequestParam("projectId") Long projectId,
            @RequestParam("methodKey") String methodKey) {
        return buildSuccess(runtimeBindingService.getEnabled(projectId, methodKey));
    }

    @PostMapping("/runtime-binding/refresh")
    public JSONObject refreshRuntimeBinding(@RequestBody RuntimeBindingQueryDTO query) {
        // Reads projectId and methodKey from a JSON body rather than from query parameters.
        runtimeBindingService.refresh(query.getProjectId(), query.getMethodKey());
        return buildSuccess(null);
    }

    // ============================ 包树查询 ============================

    /** 获取当前项目的包树 */
    @GetMapping("/package-tree/current")
    public JSONObject getCurrentPackageTree(@RequestParam("projectId") Long projectId) {
        return buildSuccess(packageTreeQueryService.getCurrentTree(projectId));
    }

    @GetMapping("/package-tree/node")
    public JSONObject getPackageTreeNode(
            @RequestParam("projectId") Long projectId,
            @RequestParam("packageId") Long packageId) {
        return buildSuccess(packageTreeQueryService.getNode(projectId, packageId));
    }

    @GetMapping("/package-tree/class-graphs")
    public JSONObject getClassGraphs(
            @RequestParam("projectId") Long projectId,
            @RequestParam("fullClassName") String fullClassName) {
        return buildSuccess(packageTreeQueryService.getClassGraphs(projectId, fullClassName));
    }

    @GetMapping("/package-tree/page")
    public JSONObject pagePackageNodes(
            @RequestParam("projectId") Long projectId,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "pageSize", defaultValue = "200") int pageSize) {
        // Uses the same paging defaults of 0 and 200 as the graph paging endpoints.
        return buildSuccess(packageTreeQueryService.pageNodes(projectId, page, pageSize));
    }

    // ============================ 写回/冲突 ============================

    @PostMapping("/write-back/execute")
    public JSONObject executeWriteBack(@RequestBody WriteBackExecuteCommand command) {
        // Unlike the edit-version handlers, userId comes from the command body instead of a fixed
        // 0L.
        return buildSuccess(writeBackService.executeWriteBack(
                command.getProjectId(),
                command.getMethodKey(),
                command.getEditedGraphJson(),
                command.getUserId()));
    }

    /**
     * 源码生成 — 上传文件，返回生成的 ZIP 字节流供下载。
     */
    @PostMapping("/write-back/batch-generate")
    public ResponseEntity<?> batchGenerateCode(
            @RequestParam(value = "projectId", required = false) Long projectId,
            @RequestParam(value = "file", required = false) MultipartFile file) {
        // Both parameters are optional at binding level, so a missing one gets this JSON 400
        // envelope instead of Spring's default missing-parameter error.
        if (projectId == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(buildError("projectId不能为空"));
        }
        // An uploaded file of zero length is rejected the same way as no file at all.
        if (file == null || file.isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(buildError("上传文件不能为空"));
        }
        try {
            // The return type is ResponseEntity<?> because success returns raw zip bytes and
            // failure returns a JSONObject; only RuntimeException is caught.
            byte[] zipBytes = batchCodeGenerateService.batchGenerate(projectId, file);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType("application/zip"));
            // The attachment disposition with a fixed file name makes browsers download
            // generated-source.zip instead of displaying it.
            headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"generated-source.zip\"");
            return ResponseEntity.ok().headers(headers).body(zipBytes);
        } catch (RuntimeException e) {
            // The exception message becomes msg; an exception without a message leaves msg null.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(buildError(e.getMessage()));
        }
    }

    @PostMapping("/conflict-check")
    public JSONObject checkConflict(@RequestBody ConflictCheckCommand command) {
        return buildSuccess(conflictDetectManager.detect(
                command.getProjectId(),
                command.getMethodKey(),
                command.getBaseParseVersion()));
    }

    /** 查询指定图谱的范式级别+代码层级 */
    @GetMapping("/graphs/{graphId}/paradigm")
    public JSONObject getGraphParadigm(
            @PathVariable("graphId") String graphId,
            @RequestParam("projectId") Long projectId) {
        // A graph that does not exist still gets a success response, with data as an empty object.
        LowcodeCodeVisualGraphStoreEntity entity = graphStoreDao.findByGraphId(projectId, graphId);
        JSONObject data = new JSONObject();
        if (entity != null) {
            data.put("paradigmLevel", entity.getParadigmLevel());
            data.put("codeLayer", entity.getCodeLayer());
        }
        return buildSuccess(data);
    }

    /** 项目内所有组件类型汇总（去重、排序） */
    @GetMapping("/component-types")
    public JSONObject listComponentTypes(@RequestParam("projectId") Long projectId) {
        List<LowcodeCodeVisualMethodIndexEntity> methods = methodIndexDao.findByProjectId(projectId);
        // componentTypes holds comma-separated names for each method; for example, rows "B, A" and
        // "A,,C" are split, trimmed, cleared of blanks, deduplicated and sorted into [A, B, C].
        List<String> types = methods.stream()
                .map(LowcodeCodeVisualMethodIndexEntity::getComponentTypes)
                .filter(ct -> ct != null && !ct.isEmpty())
                .flatMap(ct -> Arrays.stream(ct.split(",")))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        return buildSuccess(types);
    }

    // ============================ 辅助 ============================

    private JSONObject buildSuccess(Object data) {
        // code is the string "0" here and "1" in buildError; data is converted with JSON.toJSON,
        // and null input becomes an empty object, so the field is never null.
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("code", "0");
        result.put("msg", "success");
        result.put("data", data != null ? JSON.toJSON(data) : new JSONObject());
        return result;
    }

    private JSONObject buildError(String msg) {
        // Same four fields as buildSuccess, with success false and an empty data object.
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("code", "1");
        result.put("msg", msg);
        result.put("data", new JSONObject());
        return result;
    }
}
