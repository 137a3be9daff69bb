/*
 * Parses a list of Java source files in parallel into method index entities. Each file becomes one
 * task on a fixed pool sized to the processor count, with a floor of two threads. Each task builds
 * a JavaFileScanner using the module name that ProjectScanManager resolves for the file, then
 * appends the scanned methods to a shared copy-on-write list. The caller's warnings list is handed
 * to every task. The method waits on all tasks, shuts the pool down and returns the gathered
 * methods, whose order follows task completion rather than file order.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.parser.JavaFileScanner;
import com.lorrorix.visualization.parser.SourceIndexContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AstParseManager {

    private static final Logger log = LoggerFactory.getLogger(AstParseManager.class);
    /**
     * The floor of two keeps at least two parse threads even on a single-processor machine.
     */
    private static final int PARSE_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());

    public List<LowcodeCodeVisualMethodIndexEntity> parseFiles(List<File> javaFiles,
                                                                SourceIndexContext ctx,
                                                                Long projectId, Long taskId,
                                                                File sourceRoot,
                                                                ProjectScanManager scanManager,
                                                                List<LowcodeCodeVisualWarningLogEntity> warnings) {
        // A copy-on-write list lets the concurrent tasks call addAll without any extra locking.
        List<LowcodeCodeVisualMethodIndexEntity> methodIndexList = new CopyOnWriteArrayList<>();
        // All pool threads share one name built from the task id, so log lines can be grouped by
        // parse task.
        ExecutorService pool = Executors.newFixedThreadPool(PARSE_THREADS,
                r -> new Thread(r, "vis-ast-" + taskId));

        try {
            List<Future<?>> futures = new ArrayList<>();
            for (File f : javaFiles) {
                futures.add(pool.submit(() -> {
                    JavaFileScanner scanner = new JavaFileScanner(ctx, projectId, taskId,
                            scanManager.resolveModuleName(f, sourceRoot));
                    List<LowcodeCodeVisualMethodIndexEntity> methods = scanner.scan(f, warnings);
                    methodIndexList.addAll(methods);
                }));
            }
            // Waiting on each future in turn blocks until every file has finished. A file whose
            // scan throws is logged and skipped, so the other files still end up in the returned
            // list.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    log.warn("AST parse task failed", e);
                }
            }
        } finally {
            // Shutting down in finally releases the pool even if submission fails; tasks already
            // submitted still run.
            pool.shutdown();
        }

        log.info("AST parsing completed: {} methods indexed from {} files", methodIndexList.size(), javaFiles.size());
        return methodIndexList;
    }
}
