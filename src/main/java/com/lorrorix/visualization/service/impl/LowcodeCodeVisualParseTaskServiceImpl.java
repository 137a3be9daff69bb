/*
 * Creates parse tasks for Java sources, runs them and reports their state. Every submission passes
 * through createTaskEntity, which extracts a zip or tar.gz archive or checks a plain directory,
 * then inserts a task row in INIT status with a generated task number and parse version.
 * ParseTaskExecutor then runs the parse either on the class's daemon thread pool (submitTask) or
 * on the caller's thread (submitTaskSync). For uploads, submitTaskSyncByFile validates the file,
 * refuses the upload while the project has a task in a running status, soft-deletes earlier
 * results, saves the upload under a vis-upload- temp directory and hands off to submitTaskSync. On
 * a parse failure the task row is set to FAILED with a shortened message, and temp directories are
 * removed only when their path carries a vis-extract- or vis-upload- marker.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.visualization.dao.LowcodeBaseModuleDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualParseTaskDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualWarningLogDao;
import com.lorrorix.visualization.dto.command.ParseTaskCreateCommand;
import com.lorrorix.visualization.entity.LowcodeCodeVisualParseTaskEntity;
import com.lorrorix.visualization.manager.PackageTreeStoreManager;
import com.lorrorix.visualization.manager.SourceArchiveManager;
import com.lorrorix.visualization.parser.ParseTaskExecutor;
import com.lorrorix.visualization.service.LowcodeCodeVisualParseTaskService;
import com.lorrorix.visualization.util.IdUtil;
import com.lorrorix.visualization.vo.ParseTaskDetailVO;
import com.lorrorix.visualization.vo.SyncParseResultVO;
import com.lorrorix.visualization.vo.SyncParseStatisticsVO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 解析任务 业务实现类
 */
@Service
public class LowcodeCodeVisualParseTaskServiceImpl implements LowcodeCodeVisualParseTaskService {

    private static final Logger log = LoggerFactory.getLogger(LowcodeCodeVisualParseTaskServiceImpl.class);

    /** 异步任务线程池：缓存线程池，守护线程 */
    private final Executor taskExecutor = Executors.newCachedThreadPool(r -> {
        // Every worker thread gets the same name, so log lines from concurrent tasks share the
        // "vis-task" thread name and must be told apart by taskNo.
        Thread t = new Thread(r, "vis-task");
        // Daemon threads do not keep the JVM alive, so a parse still running at shutdown is cut
        // off, and its row keeps whatever status it last had.
        t.setDaemon(true);
        return t;
    });

    @Autowired
    private LowcodeCodeVisualParseTaskDao lowcodeCodeVisualParseTaskDao;
    @Autowired
    private ParseTaskExecutor parseTaskExecutor;
    @Autowired
    private SourceArchiveManager sourceArchiveManager;
    @Autowired
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;
    @Autowired
    private LowcodeCodeVisualMethodIndexDao methodIndexDao;
    @Autowired
    private LowcodeCodeVisualWarningLogDao warningLogDao;
    @Autowired
    private PackageTreeStoreManager packageTreeStoreManager;
    @Autowired
    private LowcodeBaseModuleDao lowcodeBaseModuleDao;

    /**
     * Only these statuses block a new upload for the same project. FAILED, or any status not
     * listed here, lets the upload go ahead and wipe older data.
     */
    private static final Set<String> RUNNING_STATUSES =
            new HashSet<>(Arrays.asList("INIT", "UNPACKING", "INDEXING", "PARSING", "ASSEMBLING"));

    /**
     * Returns right after queueing the parse. The VO is built from the same entity object the
     * background thread may be changing, so the status it shows is whatever is set at that moment,
     * normally INIT.
     */
    @Override
    public ParseTaskDetailVO submitTask(ParseTaskCreateCommand command, Long userId) {
        // Creation problems such as a missing archive or directory, or a failed extraction, throw
        // here before any thread is used.
        TaskCreationResult creation = createTaskEntity(command, userId);
        LowcodeCodeVisualParseTaskEntity entity = creation.entity;
        File sourceRoot = creation.sourceRoot;
        String parseVersion = entity.getParseVersion();
        String taskNo = entity.getTaskNo();

        // 异步执行解析
        CompletableFuture.runAsync(() -> {
            // The returned future is never kept, so an exception not caught here would not be seen
            // anywhere. Catching it is what makes a failure reach the task row.
            try {
                parseTaskExecutor.execute(entity, sourceRoot, parseVersion);
            } catch (Exception e) {
                log.error("Parse task {} failed", taskNo, e);
                entity.setTaskStatus("FAILED");
                // The message is cut to its first 1000 characters: a 2500-character message keeps
                // characters 0 to 999, and a null message becomes "unknown".
                entity.setErrorMessage(e.getMessage() != null
                        ? e.getMessage().substring(0, Math.min(e.getMessage().length(), 1000))
                        : "unknown");
                lowcodeCodeVisualParseTaskDao.update(entity);
            } finally {
                // Runs after success and after failure. A plain source directory is left alone
                // because its path lacks the temp markers; only extracted copies are removed.
                cleanupTempDir(sourceRoot);
            }
        }, taskExecutor);

        return toVO(entity);
    }

    /**
     * Blocks the caller until parsing ends. Parse exceptions do not propagate; the caller sees
     * them as a FAILED status in the result.
     */
    @Override
    public SyncParseResultVO submitTaskSync(ParseTaskCreateCommand command, Long userId) {
        TaskCreationResult creation = createTaskEntity(command, userId);
        LowcodeCodeVisualParseTaskEntity entity = creation.entity;
        File sourceRoot = creation.sourceRoot;
        String parseVersion = entity.getParseVersion();

        long startTime = System.currentTimeMillis();
        try {
            parseTaskExecutor.execute(entity, sourceRoot, parseVersion);
        } catch (Exception e) {
            log.error("Sync parse task {} failed", entity.getTaskNo(), e);
            entity.setTaskStatus("FAILED");
            entity.setErrorMessage(e.getMessage() != null
                    ? e.getMessage().substring(0, Math.min(e.getMessage().length(), 1000))
                    : "unknown");
            lowcodeCodeVisualParseTaskDao.update(entity);
        } finally {
            cleanupTempDir(sourceRoot);
        }
        // The elapsed time covers both the parse and the temp-directory cleanup in the finally
        // block.
        long elapsedMs = System.currentTimeMillis() - startTime;

        // 从 DAO 重新读取最新状态
        LowcodeCodeVisualParseTaskEntity latestEntity =
                lowcodeCodeVisualParseTaskDao.findById(entity.getId());
        if (latestEntity == null) {
            latestEntity = entity;
        }

        SyncParseStatisticsVO statistics = new SyncParseStatisticsVO();
        statistics.setTotalMethods(latestEntity.getTotalMethodCount());
        // The graph total reports the task's translated method count; no separate graph count is
        // kept.
        statistics.setTotalGraphs(latestEntity.getTranslatedMethodCount());
        statistics.setTotalWarnings(latestEntity.getWarningCount());
        statistics.setElapsedMs(elapsedMs);

        SyncParseResultVO result = new SyncParseResultVO();
        // The id comes from the entity created in this call, which also exists when the reread
        // returned nothing.
        result.setTaskId(entity.getId());
        result.setTaskStatus(latestEntity.getTaskStatus());
        result.setStatistics(statistics);
        return result;
    }

    @Override
    public SyncParseResultVO submitTaskSyncByFile(MultipartFile file, Long projectId, Long userId) {
        // 1. 参数校验
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        if (projectId == null) {
            throw new IllegalArgumentException("projectId不能为空");
        }
        String originalFilename = file.getOriginalFilename();
        // A null name or a name without a supported extension throws here, before the running-task
        // check and before any data is deleted.
        String archiveType = detectArchiveType(originalFilename);

        // 2. 冲突检测：检查同一 projectId 是否有正在执行的解析任务
        List<LowcodeCodeVisualParseTaskEntity> existingTasks =
                lowcodeCodeVisualParseTaskDao.findByProjectId(projectId);
        // The DAO result is iterated directly, so findByProjectId has to return a list, even an
        // empty one, and never null. The first running task found aborts the upload.
        for (LowcodeCodeVisualParseTaskEntity task : existingTasks) {
            if (RUNNING_STATUSES.contains(task.getTaskStatus())) {
                throw new IllegalStateException(
                        "项目 " + projectId + " 存在正在执行的解析任务（taskNo=" + task.getTaskNo()
                                + "，status=" + task.getTaskStatus() + "），请等待完成后再提交");
            }
        }

        // 3. 清理旧数据（如果存在之前的解析任务）
        if (!existingTasks.isEmpty()) {
            // Reaching this point means none of the project's earlier tasks is in a running
            // status. The deletions happen before the upload is saved or parsed, so if a later
            // step fails, the earlier results are already gone.
            log.info("Cleaning old parse data for projectId={}", projectId);
            // 逻辑删除任务记录
            lowcodeCodeVisualParseTaskDao.softDeleteByProjectId(projectId);
            // 逻辑删除图存储
            graphStoreDao.softDeleteByProjectId(projectId);
            // 逻辑删除方法索引
            methodIndexDao.softDeleteByProjectId(projectId);
            // 逻辑删除告警日志
            warningLogDao.softDeleteByProjectId(projectId);
            // 删除包树存储
            packageTreeStoreManager.delete(projectId);
            // 物理删除 visualization 模块的 base_module 数据
            lowcodeBaseModuleDao.hardDeleteByProjectIdAndVisualization(projectId);
            log.info("Old parse data cleaned for projectId={}", projectId);
        }

        // 4. 保存临时文件（文件类型已在参数校验时判断，不支持的文件不会清理旧数据）
        File tempFile;
        try {
            // Each upload gets its own new directory whose name starts with vis-upload-, which is
            // the marker cleanupTempDir checks before deleting.
            Path tempDir = Files.createTempDirectory("vis-upload-");
            // 只取文件名部分，防止路径穿越到临时目录之外
            String safeFilename = originalFilename != null ? new File(originalFilename).getName()
                    : "upload." + archiveType;
            // Only the last path element is kept, so a name like "a/b/proj.zip" is saved as
            // "proj.zip" directly inside the new temp directory.
            tempFile = tempDir.resolve(safeFilename).toFile();
            // An IOException while saving is rethrown unchecked with its cause attached. By this
            // point the old data has already been deleted.
            file.transferTo(tempFile);
        } catch (IOException e) {
            throw new RuntimeException("保存上传文件失败: " + e.getMessage(), e);
        }

        // 5. 组装 command，projectId 已由外部传入
        ParseTaskCreateCommand command = new ParseTaskCreateCommand();
        command.setProjectId(projectId);
        // The project name is the upload name without its archive extension, so "demo.tar.gz"
        // becomes "demo".
        command.setProjectName(stripArchiveExtension(originalFilename));
        // The source root path points at the archive file itself. Because archiveType is zip or
        // tar.gz, createTaskEntity extracts it rather than treating it as a directory.
        command.setSourceRootPath(tempFile.getAbsolutePath());
        command.setArchiveName(originalFilename != null ? originalFilename : "");
        command.setArchiveType(archiveType);

        // 6. 调用 submitTaskSync 完成解析
        try {
            // submitTaskSync removes the extracted tree, and the finally block here removes the
            // upload directory, even when submitTaskSync throws.
            return submitTaskSync(command, userId);
        } finally {
            // 清理临时文件
            cleanupTempDir(tempFile.getParentFile());
        }
    }

    /**
     * 根据文件名检测压缩包类型
     *
     * @param filename 文件名
     * @return 压缩包类型：zip / tar.gz
     */
    private String detectArchiveType(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("无法识别文件类型：文件名为空");
        }
        // Matching ignores case, so "App.TGZ" gives "tar.gz". A bare ".tar" or ".gz" is rejected.
        String lower = filename.toLowerCase();
        if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
            return "tar.gz";
        } else if (lower.endsWith(".zip")) {
            return "zip";
        }
        throw new IllegalArgumentException("不支持的文件类型：" + filename + "，仅支持 zip / tar.gz");
    }

    /**
     * 去除压缩包扩展名，提取项目名
     *
     * @param filename 文件名
     * @return 去除扩展名后的项目名
     */
    private String stripArchiveExtension(String filename) {
        // Null or empty names fall back to "unknown".
        if (filename == null || filename.isEmpty()) {
            return "unknown";
        }
        String lower = filename.toLowerCase();
        // Matching ignores case, but the returned name keeps its original case: "MyApp.ZIP" gives
        // "MyApp".
        if (lower.endsWith(".tar.gz")) {
            return filename.substring(0, filename.length() - ".tar.gz".length());
        } else if (lower.endsWith(".tgz")) {
            return filename.substring(0, filename.length() - ".tgz".length());
        } else if (lower.endsWith(".zip")) {
            return filename.substring(0, filename.length() - ".zip".length());
        }
        // A name with no known extension is returned unchanged.
        return filename;
    }

    @Override
    public ParseTaskDetailVO getTask(Long taskId) {
        LowcodeCodeVisualParseTaskEntity entity =
                lowcodeCodeVisualParseTaskDao.findById(taskId);
        // A null return means no task row has this id.
        if (entity == null) {
            return null;
        }
        return toVO(entity);
    }

    @Override
    public List<ParseTaskDetailVO> listTasks(Long projectId) {
        List<LowcodeCodeVisualParseTaskEntity> entities =
                lowcodeCodeVisualParseTaskDao.findByProjectId(projectId);
        // Assumes findByProjectId returns a list, never null. Tasks keep the order the DAO
        // returned them in.
        return entities.stream()
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    /**
     * 创建任务实体：解压归档、生成任务编号、初始化字段、入库
     */
    private TaskCreationResult createTaskEntity(ParseTaskCreateCommand command, Long userId) {
        // 1. 判断 sourceRoot：是压缩包还是目录
        File sourceRoot;
        // A null type, like any value other than zip or tar.gz (ignoring case), takes the
        // directory branch.
        String archiveType = command.getArchiveType() != null ? command.getArchiveType() : "directory";
        if ("zip".equalsIgnoreCase(archiveType) || "tar.gz".equalsIgnoreCase(archiveType)) {
            // 压缩包：解压
            File archiveFile = new File(command.getSourceRootPath());
            // The path must point at an existing regular file; a directory given with an archive
            // type is rejected.
            if (!archiveFile.exists() || !archiveFile.isFile()) {
                throw new IllegalArgumentException(
                        "Archive file does not exist: " + command.getSourceRootPath());
            }
            try {
                sourceRoot = sourceArchiveManager.extractArchive(archiveFile, archiveType);
            } catch (Exception e) {
                // Any extraction failure is rethrown as IllegalArgumentException, with the
                // original kept as its cause.
                throw new IllegalArgumentException("Failed to extract archive: " + e.getMessage(), e);
            }
        } else {
            // 目录：直接用 sourceRootPath
            sourceRoot = new File(command.getSourceRootPath());
            // In the directory branch the path is used in place, so cleanupTempDir will not delete
            // it later unless the path contains a temp marker.
            if (!sourceRoot.exists() || !sourceRoot.isDirectory()) {
                throw new IllegalArgumentException(
                        "sourceRootPath does not exist or is not a directory: "
                                + command.getSourceRootPath());
            }
        }
        // 2. 生成 taskNo 和 parseVersion
        String taskNo = "VIS-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + "-" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        // The task number is "VIS-", a 14-digit second-resolution timestamp, "-" and the first 6
        // UUID hex characters in upper case. parseVersion is formatted from a separate Date, so it
        // can be one second later than the timestamp in the task number.
        String parseVersion = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // 3. 创建实体并持久化
        LowcodeCodeVisualParseTaskEntity entity =
                new LowcodeCodeVisualParseTaskEntity();
        // The id is assigned before insert, so callers can read it without a reload.
        entity.setId(IdUtil.nextId());
        entity.setProjectId(command.getProjectId());
        entity.setTaskNo(taskNo);
        entity.setProjectName(command.getProjectName());
        entity.setArchiveName(command.getArchiveName() != null ? command.getArchiveName() : "");
        entity.setArchiveType(archiveType);
        entity.setSourceRootPath(sourceRoot.getAbsolutePath());
        // INIT is one of RUNNING_STATUSES, so from this insert onward the project refuses new
        // uploads until the executor moves the task to another status.
        entity.setTaskStatus("INIT");
        // All counters start at zero so that a failed task still reports numbers instead of nulls.
        entity.setTotalModuleCount(0);
        entity.setTotalFileCount(0);
        entity.setTotalMethodCount(0);
        entity.setTranslatedMethodCount(0);
        entity.setReusedMethodCount(0);
        entity.setWarningCount(0);
        entity.setErrorMessage("");
        entity.setParseVersion(parseVersion);
        entity.setCreateUser(userId);
        entity.setGmtCreate(new Date());
        entity.setModifiedUser(userId);
        entity.setGmtModified(new Date());
        entity.setValid(0);
        // The row is stored before parsing starts, so getTask, listTasks and the running-task
        // check can see it at once.
        lowcodeCodeVisualParseTaskDao.insert(entity);

        return new TaskCreationResult(entity, sourceRoot);
    }

    /**
     * 将任务实体转换为详情 VO
     */
    private ParseTaskDetailVO toVO(LowcodeCodeVisualParseTaskEntity entity) {
        // Copies every field except the source root path, the create and modified users and the
        // valid flag.
        ParseTaskDetailVO vo = new ParseTaskDetailVO();
        vo.setId(entity.getId());
        vo.setProjectId(entity.getProjectId());
        vo.setTaskNo(entity.getTaskNo());
        vo.setProjectName(entity.getProjectName());
        vo.setArchiveName(entity.getArchiveName());
        vo.setArchiveType(entity.getArchiveType());
        vo.setTaskStatus(entity.getTaskStatus());
        // 统计字段
        vo.setTotalModuleCount(entity.getTotalModuleCount());
        vo.setTotalFileCount(entity.getTotalFileCount());
        vo.setTotalMethodCount(entity.getTotalMethodCount());
        vo.setTranslatedMethodCount(entity.getTranslatedMethodCount());
        vo.setReusedMethodCount(entity.getReusedMethodCount());
        vo.setWarningCount(entity.getWarningCount());
        vo.setErrorMessage(entity.getErrorMessage());

        vo.setParseVersion(entity.getParseVersion());
        vo.setGmtCreate(entity.getGmtCreate());
        vo.setGmtModified(entity.getGmtModified());
        return vo;
    }

    /**
     * 清理临时目录
     * <p>
     * 仅清理路径中包含 "vis-extract-" 或 "vis-upload-" 的目录。
     *
     * @param dir 要清理的目录
     */
    private void cleanupTempDir(File dir) {
        // A null or missing directory is a no-op, so calling this twice on the same path is
        // harmless.
        if (dir == null || !dir.exists()) {
            return;
        }
        // Backslashes are turned into slashes so that Windows paths are checked the same way as
        // others.
        String absPath = dir.getAbsolutePath().replace('\\', '/');
        // 防护：只清理真正的临时目录
        if (!absPath.contains("vis-extract-") && !absPath.contains("vis-upload-")) {
            return;
        }
        // Failures are logged and not rethrown. This keeps a cleanup called from a finally block
        // from replacing the parse result or the parse exception.
        try {
            // Both extract and upload directories are removed through the archive manager's
            // extract-directory cleanup. The marker may appear anywhere in the path, including in
            // a parent directory.
            sourceArchiveManager.cleanupExtractDir(dir);
            log.info("Cleaned up temp directory: {}", absPath);
        } catch (Exception e) {
            log.warn("Failed to cleanup temp directory: {}", absPath, e);
        }
    }

    /**
     * 任务创建结果，封装 entity 和 sourceRoot
     */
    private static class TaskCreationResult {
        /**
         * Holds the inserted task and its resolved source root together, so a caller can run the
         * parse and later remove the same directory.
         */
        final LowcodeCodeVisualParseTaskEntity entity;
        final File sourceRoot;

        TaskCreationResult(LowcodeCodeVisualParseTaskEntity entity, File sourceRoot) {
            this.entity = entity;
            this.sourceRoot = sourceRoot;
        }
    }
}
