/*
 * Runs one parse task from start to finish. It scans a source tree's Java files into a shared
 * SourceIndexContext and a list of method index rows, then copies controller HTTP metadata onto
 * linked rows. Next it detects paradigm levels for service methods and translates the remaining
 * methods into flow graphs on a thread pool. Translated graphs are buffered, laid out and inserted
 * in groups, and their ids are collected in a map by method key. The package tree, endpoint graph
 * ids, modules, index rows and warnings are then built and stored in that order, with the task row
 * updated at each stage. A layout failure soft-deletes this task's graph rows and ends the task as
 * FAILED.
 */
package com.lorrorix.visualization.parser;

import com.alibaba.fastjson.JSON;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualParseTaskDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualWarningLogDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualParseTaskEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.enums.CodeLayer;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.enums.TaskStatus;
import com.lorrorix.visualization.enums.TranslateState;
import com.lorrorix.visualization.manager.BaseModuleCreateManager;
import com.lorrorix.visualization.manager.GraphAssembleManager;
import com.lorrorix.visualization.manager.LayoutInvokeManager;
import com.lorrorix.visualization.manager.PackageTreeBuildManager;
import com.lorrorix.visualization.manager.PackageTreeStoreManager;
import com.lorrorix.visualization.manager.ParadigmDetectManager;
import com.lorrorix.visualization.manager.ProjectScanManager;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.PackageTreeNode;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.util.IdUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that keeps per-run state only in locals of execute, passed to the helpers. The one
 * lock held on the bean itself is the monitor taken by flushGraphBuffer, so flushes are serialized
 * across every task this bean runs.
 */
@Component
public class ParseTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ParseTaskExecutor.class);

    /**
     * Two scan threads; files are submitted in groups of SCAN_BATCH_SIZE and each group is awaited
     * before the next, so at most 100 scan jobs are queued at once.
     */
    private static final int SCAN_THREADS = 2;
    /**
     * At least two translate threads, otherwise one per available processor; 8 cores give 8
     * threads, and a single core still gives 2.
     */
    private static final int TRANSLATE_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Rows per batchInsert call for method index and warning rows; 450 rows go out as 200, 200 and
     * 50.
     */
    private static final int BATCH_SIZE = 200;
    private static final int SCAN_BATCH_SIZE = 100;
    private static final int PERSIST_THREADS = 2;

    @Autowired private LowcodeCodeVisualParseTaskDao parseTaskDao;
    @Autowired private LowcodeCodeVisualMethodIndexDao methodIndexDao;
    @Autowired private LowcodeCodeVisualGraphStoreDao graphStoreDao;
    @Autowired private LowcodeCodeVisualWarningLogDao warningLogDao;
    @Autowired private ProjectScanManager projectScanManager;
    @Autowired private GraphAssembleManager graphAssembleManager;
    @Autowired private LayoutInvokeManager layoutInvokeManager;
    @Autowired private PackageTreeBuildManager packageTreeBuildManager;
    @Autowired private PackageTreeStoreManager packageTreeStoreManager;
    @Autowired private BaseModuleCreateManager baseModuleCreateManager;
    @Autowired private ParadigmDetectManager paradigmDetectManager;

    /**
     * Buffered graph count at which a translate worker triggers layout and insert; concurrent adds
     * can push a batch past 50, and only the final flush after translation handles fewer.
     */
    private static final int GRAPH_FLUSH_SIZE = 50;

    /**
     * Drives the whole pipeline on the caller's thread and returns only after every stage, or
     * early after a layout abort. Failures of single files, methods and inserts, and of the
     * package tree or module steps, are logged or recorded as warnings rather than thrown. The
     * final status is PARTIAL_SUCCESS when failedCount is non-zero and SUCCESS otherwise.
     */
    public void execute(LowcodeCodeVisualParseTaskEntity task, File sourceRoot, String parseVersion) {
        long taskId = task.getId();
        long projectId = task.getProjectId();

        // Scan -> SourceIndexContext + collect MethodIndex rows
        updateTaskStatus(task, TaskStatus.INDEXING.name(), null);
        // Shared by every scan and translate worker: scanners fill it, then link resolution,
        // paradigm detection and translation read from it, so it must stay intact until ctx.clear
        // near the end.
        SourceIndexContext ctx = new SourceIndexContext();
        // Synchronized lists because scan workers add to them at the same time; later
        // single-threaded steps add warnings to the same list.
        List<LowcodeCodeVisualWarningLogEntity> warnings = Collections.synchronizedList(new ArrayList<>());
        List<LowcodeCodeVisualMethodIndexEntity> methodIndexList = Collections.synchronizedList(new ArrayList<>());

        // Collect java files, count modules
        List<File> javaFiles = projectScanManager.collectJavaFiles(sourceRoot);
        // These counts are set only on the entity here; they reach the database with the next
        // updateTaskStatus call.
        task.setTotalFileCount(javaFiles.size());
        task.setTotalModuleCount(projectScanManager.countModules(sourceRoot));

        // Multi-thread full scan in batches
        ExecutorService scanPool = Executors.newFixedThreadPool(SCAN_THREADS,
                r -> new Thread(r, "vis-scan-" + taskId));
        try {
            int totalFiles = javaFiles.size();
            // Files are handled in slices of 100; 250 files give slices 0-100, 100-200 and
            // 200-250, each fully awaited before the next is submitted.
            for (int batchStart = 0; batchStart < totalFiles; batchStart += SCAN_BATCH_SIZE) {
                int batchEnd = Math.min(batchStart + SCAN_BATCH_SIZE, totalFiles);
                List<File> batch = javaFiles.subList(batchStart, batchEnd);
                List<Future<?>> futures = new ArrayList<>(batch.size());
                for (File f : batch) {
                    futures.add(scanPool.submit(() -> {
                        // A new scanner per file, given the module name resolved for that file, so
                        // workers share only ctx and the two synchronized lists.
                        JavaFileScanner scanner = new JavaFileScanner(ctx, projectId, taskId,
                                projectScanManager.resolveModuleName(f, sourceRoot));
                        List<LowcodeCodeVisualMethodIndexEntity> methods = scanner.scan(f, warnings);
                        methodIndexList.addAll(methods);
                    }));
                }
                for (Future<?> fu : futures) {
                    // A failed file is logged and skipped; its methods are simply absent from
                    // methodIndexList and the scan carries on.
                    try { fu.get(); } catch (Exception e) { log.warn("Scan task failed", e); }
                }
                log.info("Scan batch completed: {}/{} files, taskId={}",
                        batchEnd, totalFiles, taskId);
            }
        } finally {
            // By this point every future has been awaited, so shutdown and the bounded wait mainly
            // release the pool threads, including when an exception leaves the loop early.
            scanPool.shutdown();
            try { scanPool.awaitTermination(5, TimeUnit.MINUTES); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Scan completed, taskId={}, files={}, methods={}", taskId, javaFiles.size(), methodIndexList.size());
        // Drops the local reference to the file list so it can be collected while the later stages
        // run.
        javaFiles = null; // release file list

        // Resolve Controller->Service pending links now that scan results are available
        int resolved = ctx.resolvePendingControllerLinks();
        // Resolution above runs only after every scan batch has been awaited, so all scanners'
        // registrations are already in ctx; its count is used only for this log line.
        if (resolved > 0) {
            log.info("Resolved {} pending controller-service links", resolved);
        }

        // Enrich service entry MethodIndex rows with Controller HTTP metadata
        enrichServiceEntryWithControllerMeta(methodIndexList, ctx);

        // Paradigm level detection for all service methods
        executeParadigmDetection(ctx, taskId, warnings, projectId);

        // Continue with translate
        task.setTotalMethodCount(methodIndexList.size());
        // The method total set just before includes DEGRADED and ENTRY_FLOW rows that translation
        // skips, and it is written together with this status.
        updateTaskStatus(task, TaskStatus.PARSING.name(), null);

        // Translate all methods and persist incrementally (batch by 50)
        List<LowcodeCodeVisualGraphStoreEntity> graphBuffer = Collections.synchronizedList(new ArrayList<>());
        // Maps a method key, or for controller entries the service method key, to the inserted
        // graph row id; flushes fill it, and populateEndpointGraphIds and module creation read it.
        Map<String, Long> graphStoreIdMap = new ConcurrentHashMap<>();
        // Class part of the method key, before '#', for every translated graph; passed to the
        // package tree build.
        Set<String> classesWithGraphs = ConcurrentHashMap.newKeySet();
        AtomicInteger translatedCount = new AtomicInteger(0);
        AtomicInteger totalGraphCount = new AtomicInteger(0);
        AtomicInteger reusedCount = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);
        // Set once any flushed graph comes back LAYOUT_FAILED; every later flush then returns
        // without layout or insert.
        AtomicBoolean layoutAborted = new AtomicBoolean(false);

        // One task is submitted per index row with no batching, so the pool queue holds every
        // method at once.
        ExecutorService translatePool = Executors.newFixedThreadPool(TRANSLATE_THREADS,
                r -> new Thread(r, "vis-translate-" + taskId));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (LowcodeCodeVisualMethodIndexEntity idx : methodIndexList) {
                futures.add(translatePool.submit(() -> {
                    // DEGRADED and ENTRY_FLOW rows both count as reused, and their parse status is
                    // left unchanged.
                    if ("DEGRADED".equals(idx.getParseStatus())) {
                        reusedCount.incrementAndGet();
                        return;
                    }
                    // ENTRY_FLOW methods are not translated here
                    if ("ENTRY_FLOW".equals(idx.getGraphType())) {
                        reusedCount.incrementAndGet();
                        return;
                    }
                    String methodKey = idx.getMethodKey();
                    // Dedup: if another thread already translated or is translating, skip
                    TranslateState state = ctx.getTranslateState(methodKey);
                    // Several index rows can share one method key; the first translation marks it
                    // DONE, and later rows with that key just become REUSED.
                    if (state == TranslateState.DONE) {
                        reusedCount.incrementAndGet();
                        idx.setParseStatus("REUSED");
                        return;
                    }
                    // tryStartTranslating picks the one worker that translates a key; any other
                    // worker with the same key waits for that result instead.
                    if (!ctx.tryStartTranslating(methodKey)) {
                        // Another thread is translating, wait briefly then skip; failed if that translation failed
                        waitForTranslation(ctx, methodKey);
                        // If the owning worker is still busy when the wait runs out, the state is
                        // neither DONE nor FAILED, and the row is counted as REUSED.
                        if (ctx.getTranslateState(methodKey) == TranslateState.FAILED) {
                            idx.setParseStatus("FAILED");
                            failedCount.incrementAndGet();
                            return;
                        }
                        reusedCount.incrementAndGet();
                        idx.setParseStatus("REUSED");
                        return;
                    }
                    try {
                        // All remaining methods are translated as WEB_ENDPOINT_FLOW
                        GraphType graphType = GraphType.WEB_ENDPOINT_FLOW;
                        // A fresh translator per method, sharing only ctx with other workers.
                        FlowGraphTranslator translator = new FlowGraphTranslator(ctx, projectId);
                        MethodFlowGraph graph = translator.translate(methodKey, graphType);
                        // A null graph marks the key FAILED, so workers waiting on the same key
                        // also record their rows as FAILED.
                        if (graph == null) {
                            ctx.setTranslateState(methodKey, TranslateState.FAILED);
                            idx.setParseStatus("FAILED");
                            failedCount.incrementAndGet();
                            return;
                        }
                        // Inject paradigm level from the detection stage
                        ParadigmLevel level = ctx.getMethodParadigmLevel(methodKey);
                        if (level != null) {
                            graph.setParadigmLevel(level);
                        }
                        // Inject codeLayer from the source class
                        String className = ctx.getFullClassName(methodKey);
                        if (className != null) {
                            CodeLayer layer = ctx.getClassLayer(className);
                            if (layer != null) {
                                graph.setCodeLayer(layer);
                            }
                        }

                        // Enrich nodes with editable flag and componentCategory
                        enrichComponentNodes(graph);

                        // Propagate Controller HTTP metadata to the graph for endpoint list display
                        propagateControllerMeta(graph, idx);

                        // Must follow the paradigm, layer, node and controller enrichment above,
                        // because the store entity is built from the finished graph; its component
                        // summary is copied back onto the index row.
                        LowcodeCodeVisualGraphStoreEntity store = graphAssembleManager.buildGraphStore(
                                graph, projectId, taskId, parseVersion);
                        idx.setComponentTypes(store.getComponentSummary());
                        // Track which classes have graphs
                        String storeKey = store.getMethodKey();
                        // For a key such as com.a.B#run(String), the class part com.a.B is
                        // recorded; keys without '#' are not tracked.
                        if (storeKey != null && storeKey.contains("#")) {
                            classesWithGraphs.add(storeKey.substring(0, storeKey.indexOf('#')));
                        }
                        // The graph is buffered before the key is marked DONE, so a worker waiting
                        // on this key sees DONE only after the graph is buffered.
                        graphBuffer.add(store);
                        ctx.setTranslateState(methodKey, TranslateState.DONE);
                        translatedCount.incrementAndGet();
                        idx.setParseStatus("PARSED");
                        // Batch submit to layout + persist when buffer is full
                        maybeFlushGraphBuffer(graphBuffer, totalGraphCount, graphStoreIdMap, layoutAborted, failedCount);
                    } catch (Exception e) {
                        // Any exception in the steps above marks the key and row FAILED and
                        // records a TRANSLATE warning whose message is cut to 1000 characters.
                        log.error("Translation failed for {}", methodKey, e);
                        ctx.setTranslateState(methodKey, TranslateState.FAILED);
                        idx.setParseStatus("FAILED");
                        failedCount.incrementAndGet();
                        addWarning(warnings, projectId, taskId, methodKey, "TRANSLATE", "EXCEPTION", e.getMessage());
                    }
                }));
            }
            // Wait for all translation tasks
            for (Future<?> f : futures) {
                // Each worker catches its own exceptions, so errors reaching here are mainly
                // interruption or cancellation, and they are only logged.
                try { f.get(); } catch (Exception e) { log.warn("Translate task failed", e); }
            }
        } finally {
            translatePool.shutdown();
            try { translatePool.awaitTermination(10, TimeUnit.MINUTES); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        // Release methodDeclIndex — AST no longer needed after translation
        ctx.releaseMethodDeclIndex();
        log.info("MethodDecl index released after translation, taskId={}", taskId);

        // Flush remaining graphs (final batch)
        updateTaskStatus(task, TaskStatus.ASSEMBLING.name(), null);
        // Lays out and inserts whatever is still below the flush threshold; because all workers
        // have finished, this flush sees every remaining buffered graph.
        flushGraphBuffer(graphBuffer, totalGraphCount, graphStoreIdMap, layoutAborted, failedCount);

        // Check for layout failure — rollback & abort if triggered
        if (layoutAborted.get()) {
            log.error("Layout failure detected for taskId={}, rolling back graph_store data and aborting pipeline", taskId);
            try {
                graphStoreDao.softDeleteByTaskId(projectId, taskId);
                log.info("Rolled back graph_store rows for taskId={}", taskId);
            } catch (Exception e) {
                log.error("Rollback failed for taskId={}", taskId, e);
            }
            // Release all intermediate data to free memory
            methodIndexList.clear();
            warnings.clear();
            classesWithGraphs.clear();
            ctx.clear();
            // Update task with abort info
            task.setTranslatedMethodCount(translatedCount.get());
            task.setReusedMethodCount(reusedCount.get());
            task.setWarningCount(0);
            updateTaskStatus(task, TaskStatus.FAILED.name(),
                    "Layout failed: template rendering errors detected. All graph data rolled back. "
                    + "Fix the root cause (e.g. missing FTL template data) and re-run.");
            return;
        }

        // Build and save package tree
        PackageTreeNode packageTree = null;
        // A failure leaves packageTree null, and module creation below still runs, receiving that
        // null tree.
        try {
            packageTree = packageTreeBuildManager.buildTree(
                    projectId, task.getProjectName(), methodIndexList, classesWithGraphs);
            packageTreeStoreManager.save(projectId, packageTree);
        } catch (Exception e) {
            log.error("Package tree build/save failed for taskId={}", taskId, e);
            addWarning(warnings, projectId, taskId, "", "ASSEMBLE", "PACKAGE_TREE_FAILED", e.getMessage());
        }

        // Populate endpointGraphIds for controller entry methods and service methods
        populateEndpointGraphIds(methodIndexList, ctx, graphStoreIdMap);

        // Create modules for the parsed methods
        try {
            // Runs after endpoint graph ids are filled, so it gets the completed index rows and id
            // map; a failure becomes a MODULE_CREATE_FAILED warning.
            baseModuleCreateManager.batchCreateModules(
                    projectId, task.getCreateUser(), parseVersion,
                    methodIndexList, packageTree, graphStoreIdMap);
        } catch (Exception e) {
            log.error("Base module creation failed for taskId={}", taskId, e);
            addWarning(warnings, projectId, taskId, "", "ASSEMBLE", "MODULE_CREATE_FAILED", e.getMessage());
        }

        // Persist MethodIndex & Warnings
        batchInsertMethodIndex(methodIndexList);
        // Warnings from the package tree and module steps are included because this insert comes
        // after them.
        if (!warnings.isEmpty()) {
            batchInsertWarnings(warnings);
        }

        // Release intermediate data after persist — no longer needed
        int graphCount = totalGraphCount.get();
        int methodCount = methodIndexList.size();
        int warningCount = warnings.size();
        methodIndexList.clear();
        warnings.clear();
        classesWithGraphs.clear();
        ctx.clear();
        log.info("Intermediate data released after persist, taskId={}, graphs={}, methods={}, warnings={}",
                taskId, graphCount, methodCount, warningCount);

        // Update task stats
        task.setTranslatedMethodCount(translatedCount.get());
        task.setReusedMethodCount(reusedCount.get());
        task.setWarningCount(warningCount);

        // failedCount covers translation failures, same-key waits that ended FAILED and graph
        // insert errors; scan, index insert and warning insert failures do not raise it.
        boolean hasFailure = failedCount.get() > 0;
        updateTaskStatus(task, hasFailure ? TaskStatus.PARTIAL_SUCCESS.name() : TaskStatus.SUCCESS.name(), null);
    }

    /**
     * Several workers can pass this size check at once; they then run flushGraphBuffer one at a
     * time, and a worker that finds the buffer already emptied returns at once.
     */
    private void maybeFlushGraphBuffer(List<LowcodeCodeVisualGraphStoreEntity> buffer,
                                       AtomicInteger totalCount, Map<String, Long> graphStoreIdMap,
                                       AtomicBoolean layoutAborted, AtomicInteger failedCount) {
        if (buffer.size() >= GRAPH_FLUSH_SIZE) {
            flushGraphBuffer(buffer, totalCount, graphStoreIdMap, layoutAborted, failedCount);
        }
    }

    /**
     * Synchronized on this bean, so only one flush lays out and inserts at a time, while other
     * workers keep translating and adding to the buffer.
     */
    private synchronized void flushGraphBuffer(List<LowcodeCodeVisualGraphStoreEntity> buffer,
                                               AtomicInteger totalCount, Map<String, Long> graphStoreIdMap,
                                               AtomicBoolean layoutAborted, AtomicInteger failedCount) {
        // Skip when nothing is buffered or layout has already failed
        if (buffer.isEmpty() || layoutAborted.get()) {
            return;
        }
        List<LowcodeCodeVisualGraphStoreEntity> batch;
        // Copy and clear run under the list's own lock, the same lock Collections.synchronizedList
        // takes for add, so no graph is added between the copy and the clear and lost.
        synchronized (buffer) {
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        // Batch submit to layout service
        layoutInvokeManager.batchLayout(batch);

        // Layout failed — abort before writing this batch to DB
        for (LowcodeCodeVisualGraphStoreEntity item : batch) {
            // Each item's layout status is read after batchLayout returns; one LAYOUT_FAILED item
            // stops the whole batch before any insert, so none of its graphs reach the database.
            if ("LAYOUT_FAILED".equals(item.getLayoutStatus())) {
                log.error("Layout failed for graphId={}, methodKey={}, aborting pipeline",
                        item.getGraphId(), item.getMethodKey());
                layoutAborted.set(true);
                return;
            }
        }

        // Insert each graph and record ID mapping
        for (LowcodeCodeVisualGraphStoreEntity item : batch) {
            try {
                // Graphs are inserted one by one; a failed insert counts as a failure and leaves
                // no id map entry, while the rest of the batch continues.
                graphStoreDao.insert(item);
                totalCount.incrementAndGet();
                // The id is read from the entity after insert; a null id leaves the key unmapped.
                if (item.getId() != null) {
                    // For controller entries, key by serviceMethodKey so index rows can find it
                    String mapKey = (item.getServiceMethodKey() != null && !item.getServiceMethodKey().isEmpty())
                            ? item.getServiceMethodKey() : item.getMethodKey();
                    // With a service key S on a controller entry, the map holds S and the new id,
                    // not the controller's own key; a later graph with the same key overwrites the
                    // earlier id.
                    if (mapKey != null) {
                        graphStoreIdMap.put(mapKey, item.getId());
                    }
                }
            } catch (Exception e) {
                log.error("insert graphStore failed for {}", item.getMethodKey(), e);
                failedCount.incrementAndGet();
            }
        }
        log.info("Flushed {} graphs to DB, total so far: {}", batch.size(), totalCount.get());
        batch.clear();
    }

    /** Brief wait for another thread that is currently translating the same method. */
    private void waitForTranslation(SourceIndexContext ctx, String methodKey) {
        // Polls up to 50 times with 20 ms sleeps, so the wait lasts about one second at most, then
        // returns whatever the state is.
        for (int i = 0; i < 50; i++) {
            TranslateState s = ctx.getTranslateState(methodKey);
            if (s == TranslateState.DONE || s == TranslateState.FAILED) return;
            // On interrupt the flag is restored and the wait ends early.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /**
     * Gives every row without an id a new one before slicing, then inserts slices of BATCH_SIZE; a
     * failed slice is logged and its rows are not stored, while later slices still go in.
     */
    private void batchInsertMethodIndex(List<LowcodeCodeVisualMethodIndexEntity> list) {
        for (LowcodeCodeVisualMethodIndexEntity item : list) {
            if (item.getId() == null) item.setId(generateId());
        }
        for (int i = 0; i < list.size(); i += BATCH_SIZE) {
            List<LowcodeCodeVisualMethodIndexEntity> batch = list.subList(i, Math.min(i + BATCH_SIZE, list.size()));
            try {
                methodIndexDao.batchInsert(batch);
            } catch (Exception e) {
                log.error("batchInsert methodIndex failed", e);
            }
        }
    }

    /**
     * Same slicing as batchInsertMethodIndex; rows from addWarning already carry ids, so the id
     * pass only changes rows that arrive without one.
     */
    private void batchInsertWarnings(List<LowcodeCodeVisualWarningLogEntity> list) {
        for (LowcodeCodeVisualWarningLogEntity item : list) {
            if (item.getId() == null) item.setId(generateId());
        }
        for (int i = 0; i < list.size(); i += BATCH_SIZE) {
            List<LowcodeCodeVisualWarningLogEntity> batch = list.subList(i, Math.min(i + BATCH_SIZE, list.size()));
            try {
                warningLogDao.batchInsert(batch);
            } catch (Exception e) {
                log.error("batchInsert warnings failed", e);
            }
        }
    }

    /**
     * Sets the status on the in-memory entity and writes the whole entity, so counts set earlier
     * are stored as well. A null errorMsg keeps any earlier message, and a write failure is only
     * logged.
     */
    private void updateTaskStatus(LowcodeCodeVisualParseTaskEntity task, String status, String errorMsg) {
        task.setTaskStatus(status);
        if (errorMsg != null) task.setErrorMessage(errorMsg);
        try {
            parseTaskDao.update(task);
        } catch (Exception e) {
            log.error("Failed to update task status to {}", status, e);
        }
    }

    /**
     * Builds a warning with an empty graph id and file path and zero line numbers; a
     * 1500-character message keeps its first 1000 characters, and a null message becomes empty.
     */
    private void addWarning(List<LowcodeCodeVisualWarningLogEntity> warnings, long projectId, long taskId,
                            String methodKey, String stage, String type, String message) {
        LowcodeCodeVisualWarningLogEntity w = new LowcodeCodeVisualWarningLogEntity();
        w.setId(generateId());
        w.setProjectId(projectId); w.setTaskId(taskId); w.setMethodKey(methodKey);
        w.setGraphId(""); w.setWarningStage(stage); w.setWarningType(type);
        w.setWarningMessage(message != null ? message.substring(0, Math.min(message.length(), 1000)) : "");
        w.setFilePath(""); w.setStartLine(0); w.setEndLine(0);
        w.setGmtCreate(new Date()); w.setGmtModified(new Date()); w.setValid(0);
        warnings.add(w);
    }

    /**
     * Detect paradigm level for all service methods.
     * Results are registered into SourceIndexContext for translation to inject into graphs.
     */
    private void executeParadigmDetection(SourceIndexContext ctx, long taskId,
                                          List<LowcodeCodeVisualWarningLogEntity> warnings, long projectId) {
        // Only keys with a known class, a SERVICE class layer and a declaration still held in ctx
        // are checked; the rest are skipped without a warning.
        int detected = 0;
        for (String methodKey : ctx.getRegisteredMethodKeys()) {
            String className = ctx.getFullClassName(methodKey);
            if (className == null) continue;
            CodeLayer layer = ctx.getClassLayer(className);
            if (layer != CodeLayer.SERVICE) continue;
            try {
                MethodDeclaration methodDecl = ctx.getMethodDecl(methodKey);
                if (methodDecl == null) continue;
                // Must run before translation, which reads the registered level for each key, and
                // while ctx still holds the method declarations released after translation.
                ParadigmLevel level = paradigmDetectManager.detect(methodDecl, ctx);
                ctx.registerMethodParadigmLevel(methodKey, level);
                detected++;
            } catch (Exception e) {
                log.warn("Paradigm detection failed for {}", methodKey, e);
                addWarning(warnings, projectId, taskId, methodKey, "PARADIGM_DETECT", "EXCEPTION", e.getMessage());
            }
        }
        log.info("Stage 3.5 paradigm detection completed, taskId={}, detected={}", taskId, detected);
    }

    /** Component type to category mapping */
    private static final Map<String, String> COMPONENT_CATEGORY_MAP = new HashMap<>();
    static {
        // Keys are component type strings read from flow nodes; a type missing from this map gets
        // no category.
        COMPONENT_CATEGORY_MAP.put("mysqlQuery", "database");
        COMPONENT_CATEGORY_MAP.put("postgresQuery", "database");
        COMPONENT_CATEGORY_MAP.put("oracleQuery", "database");
        COMPONENT_CATEGORY_MAP.put("sqlQuery", "database");
        COMPONENT_CATEGORY_MAP.put("dbQuery", "database");
        COMPONENT_CATEGORY_MAP.put("setData", "function");
        COMPONENT_CATEGORY_MAP.put("getData", "function");
        COMPONENT_CATEGORY_MAP.put("transform", "function");
        COMPONENT_CATEGORY_MAP.put("validate", "function");
        COMPONENT_CATEGORY_MAP.put("compute", "function");
        COMPONENT_CATEGORY_MAP.put("httpCall", "external");
        COMPONENT_CATEGORY_MAP.put("restCall", "external");
        COMPONENT_CATEGORY_MAP.put("rpcCall", "external");
        COMPONENT_CATEGORY_MAP.put("kafkaSend", "messaging");
        COMPONENT_CATEGORY_MAP.put("mqSend", "messaging");
        COMPONENT_CATEGORY_MAP.put("redisGet", "cache");
        COMPONENT_CATEGORY_MAP.put("redisSet", "cache");
        COMPONENT_CATEGORY_MAP.put("cacheGet", "cache");
        COMPONENT_CATEGORY_MAP.put("cacheSet", "cache");
    }

    /**
     * Enrich all graph nodes with editable flag and component category,
     * based on the method's paradigm level.
     */
    private void enrichComponentNodes(MethodFlowGraph graph) {
        // Visits the top-level nodes and their direct children; deeper descendants are not
        // visited.
        if (graph == null || graph.getNodes() == null) return;

        // The level read here was injected into the graph just before this call in execute, so
        // this enrichment must stay after that step.
        ParadigmLevel paradigmLevel = graph.getParadigmLevel();

        for (FlowNode node : graph.getNodes()) {
            setNodeEditable(node, paradigmLevel);
            // A category is set for component-type nodes at any paradigm level, including a null
            // one.
            if (node.getNodeType().isComponentType()) {
                enrichComponentCategory(node);
            }
            if (node.getChildren() != null) {
                for (FlowNode child : node.getChildren()) {
                    setNodeEditable(child, paradigmLevel);
                    if (child.getNodeType().isComponentType()) {
                        enrichComponentCategory(child);
                    }
                }
            }
        }
    }

    /**
     * Set editable flag based on paradigm level:
     * - PARADIGM_FULL: all nodes editable
     * - PARADIGM_PARTIAL: only component-type nodes editable
     * - NON_PARADIGM: nothing editable
     */
    private void setNodeEditable(FlowNode node, ParadigmLevel paradigmLevel) {
        // With a null level, as when no detection ran for the method, the node's editable flag is
        // left unchanged.
        if (paradigmLevel == null) return;
        switch (paradigmLevel) {
            case PARADIGM_FULL:
                node.setEditable(true);
                break;
            case PARADIGM_PARTIAL:
                // Under PARADIGM_PARTIAL a component-type node becomes editable and any other node
                // becomes non-editable.
                node.setEditable(node.getNodeType().isComponentType());
                break;
            case NON_PARADIGM:
                node.setEditable(false);
                break;
        }
    }

    private void enrichComponentCategory(FlowNode node) {
        String componentType = node.getComponentType();
        // Null or empty types, types missing from COMPONENT_CATEGORY_MAP and nodes without process
        // metadata are all left unchanged.
        if (componentType == null || componentType.isEmpty()) return;
        String category = COMPONENT_CATEGORY_MAP.get(componentType);
        if (category != null) {
            ProcessNodeMeta meta = node.getProcessNodeMeta();
            if (meta != null) {
                meta.setComponentCategory(category);
            }
        }
    }

    /**
     * For methods linked from a controller, enrich MethodIndex rows with HTTP metadata
     * from ControllerServiceLink (httpMethod, url, input/output params).
     */
    private void enrichServiceEntryWithControllerMeta(
            List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
            SourceIndexContext ctx) {
        // Looks up each row's method key in ctx's controller links. On a match the HTTP method and
        // URL are copied as they are, parameter lists as JSON arrays only when non-empty, and
        // controller fields only when non-null. It must run after link resolution and before
        // translation copies these values onto graphs.
        int enriched = 0;
        for (LowcodeCodeVisualMethodIndexEntity idx : methodIndexList) {
            ControllerServiceLink link = ctx.getControllerLink(idx.getMethodKey());
            if (link != null) {
                idx.setEntryHttpMethod(link.getHttpMethod());
                idx.setEntryUrl(link.getUrl());
                if (link.getInputParams() != null && !link.getInputParams().isEmpty()) {
                    idx.setInputParams(JSON.toJSONString(link.getInputParams()));
                }
                if (link.getOutputParams() != null && !link.getOutputParams().isEmpty()) {
                    idx.setOutputParams(JSON.toJSONString(link.getOutputParams()));
                }
                if (link.getControllerMethodKey() != null) {
                    idx.setControllerMethodKey(link.getControllerMethodKey());
                }
                if (link.getControllerJavadoc() != null) {
                    idx.setControllerJavadoc(link.getControllerJavadoc());
                }
                if (link.getControllerClassName() != null) {
                    idx.setControllerClassName(link.getControllerClassName());
                }
                enriched++;
            }
        }
        if (enriched > 0) {
            log.info("Enriched {} service entry methods with Controller HTTP metadata", enriched);
        }
    }

    /** Propagate Controller HTTP metadata from methodIndex to MethodFlowGraph */
    private void propagateControllerMeta(MethodFlowGraph graph, LowcodeCodeVisualMethodIndexEntity idx) {
        // Reverses the JSON encoding done in enrichServiceEntryWithControllerMeta; unparseable
        // JSON is ignored and those graph params stay unset. Empty controller strings are not
        // copied, while the HTTP method and URL are copied whenever non-null.
        if (idx.getEntryHttpMethod() != null) graph.setEntryHttpMethod(idx.getEntryHttpMethod());
        if (idx.getEntryUrl() != null) graph.setEntryUrl(idx.getEntryUrl());
        if (idx.getInputParams() != null && !idx.getInputParams().isEmpty()) {
            try { graph.setInputParams(JSON.parseArray(idx.getInputParams(), String.class)); } catch (Exception ignored) {}
        }
        if (idx.getOutputParams() != null && !idx.getOutputParams().isEmpty()) {
            try { graph.setOutputParams(JSON.parseArray(idx.getOutputParams(), String.class)); } catch (Exception ignored) {}
        }
        if (idx.getControllerMethodKey() != null && !idx.getControllerMethodKey().isEmpty()) {
            graph.setControllerMethodKey(idx.getControllerMethodKey());
        }
        if (idx.getControllerJavadoc() != null && !idx.getControllerJavadoc().isEmpty()) {
            graph.setControllerJavadoc(idx.getControllerJavadoc());
        }
        if (idx.getControllerClassName() != null && !idx.getControllerClassName().isEmpty()) {
            graph.setControllerClassName(idx.getControllerClassName());
        }
    }

    /**
     * Populate endpointGraphIds field on all MethodIndex rows.
     *
     * <ul>
     *   <li>Controller entry methods: links to all service methods the controller delegates to</li>
     *   <li>Regular service methods: linked to their own graph</li>
     * </ul>
     */
    private void populateEndpointGraphIds(List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
                                          SourceIndexContext ctx,
                                          Map<String, Long> graphStoreIdMap) {
        // Build controllerMethodKey -> List<serviceMethodKey> from links
        Map<String, List<String>> controllerToServiceKeys = new HashMap<>();
        // Several links from one controller method build a list; links C to S1 and C to S2 give C
        // mapped to [S1, S2].
        for (ControllerServiceLink link : ctx.getAllControllerServiceLinks()) {
            controllerToServiceKeys.computeIfAbsent(link.getControllerMethodKey(), k -> new ArrayList<>())
                    .add(link.getServiceMethodKey());
        }

        int controllerLinked = 0;
        int serviceLinked = 0;
        for (LowcodeCodeVisualMethodIndexEntity idx : methodIndexList) {
            String methodKey = idx.getMethodKey();

            // An entry row needs both the entry flag 1 and the ENTRY_FLOW graph type; any other
            // row, including an entry flag without ENTRY_FLOW, is treated as a service row and
            // looked up by its own key.
            if (idx.getIsEntryMethod() != null && idx.getIsEntryMethod() == 1
                    && "ENTRY_FLOW".equals(idx.getGraphType())) {
                // Controller entry method: link to all service graphs it delegates to
                List<String> serviceKeys = controllerToServiceKeys.get(methodKey);
                if (serviceKeys != null && !serviceKeys.isEmpty()) {
                    List<String> graphIds = new ArrayList<>();
                    // Service keys without an inserted graph are skipped; with ids only for S1=101
                    // the row gets ["101"], and with none the field stays unset.
                    for (String serviceKey : serviceKeys) {
                        Long graphId = graphStoreIdMap.get(serviceKey);
                        if (graphId != null) {
                            graphIds.add(String.valueOf(graphId));
                        }
                    }
                    if (!graphIds.isEmpty()) {
                        idx.setEndpointGraphIds(JSON.toJSONString(graphIds));
                        controllerLinked++;
                    }
                }
            } else {
                // Regular service method: link to its own graph
                Long graphId = graphStoreIdMap.get(methodKey);
                if (graphId != null) {
                    // Stored as a one-element JSON string array, such as ["205"] for id 205, the
                    // same format used for controller rows.
                    List<String> graphIds = Collections.singletonList(String.valueOf(graphId));
                    idx.setEndpointGraphIds(JSON.toJSONString(graphIds));
                    serviceLinked++;
                }
            }
        }
        log.info("Populated endpointGraphIds: {} controller entries linked, {} service methods linked",
                controllerLinked, serviceLinked);
    }

    /**
     * Every index row and warning id comes from IdUtil.nextId through this method.
     */
    private long generateId() { return IdUtil.nextId(); }
}
