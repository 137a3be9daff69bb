/*
 * Translates a batch of indexed methods into flow graphs on a fixed thread pool and collects one
 * graph store entity per method it actually translates. Each task first sorts out its method:
 * degraded and entry-flow methods are counted as reused without work. A method the shared
 * SourceIndexContext already marks DONE is also reused. Otherwise the task tries to claim the key
 * with tryStartTranslating, and if that fails it polls the context for the other task's outcome.
 * Each method index entity gets a parse status written in place, and the counts and graph list are
 * returned once every task has finished.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.TranslateState;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.parser.FlowGraphTranslator;
import com.lorrorix.visualization.parser.SourceIndexContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Method translate manager.
 * Batch translates method indices to flow graphs in parallel.
 */
@Component
public class MethodTranslateManager {

    private static final Logger log = LoggerFactory.getLogger(MethodTranslateManager.class);

    /**
     * At least two threads even on a single-core machine; otherwise one per available processor.
     */
    private static final int TRANSLATE_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());

    @Autowired
    private GraphAssembleManager graphAssembleManager;

    // ======================== Result wrapper ========================

    public static class TranslateResult {
        private final List<LowcodeCodeVisualGraphStoreEntity> graphList;
        private final int translatedCount;
        private final int reusedCount;

        public TranslateResult(List<LowcodeCodeVisualGraphStoreEntity> graphList, int translatedCount, int reusedCount) {
            this.graphList = graphList;
            this.translatedCount = translatedCount;
            this.reusedCount = reusedCount;
        }

        public List<LowcodeCodeVisualGraphStoreEntity> getGraphList() { return graphList; }
        public int getTranslatedCount() { return translatedCount; }
        public int getReusedCount() { return reusedCount; }
    }

    // ======================== Public API ========================

    /**
     * Translate all methods (in parallel) to flow graphs, build graph store entities.
     */
    public TranslateResult translateMethods(List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
                                SourceIndexContext ctx,
                                Long projectId, Long taskId, String parseVersion,
                                List<LowcodeCodeVisualWarningLogEntity> warnings) {
        // Tasks append and count from many threads at once, hence the concurrent list and atomic
        // counters.
        final List<LowcodeCodeVisualGraphStoreEntity> graphList = new CopyOnWriteArrayList<>();
        final AtomicInteger translatedCount = new AtomicInteger(0);
        final AtomicInteger reusedCount = new AtomicInteger(0);

        // A new pool is made per call, with threads named after the task id, and it is shut down
        // in the finally below.
        ExecutorService pool = Executors.newFixedThreadPool(TRANSLATE_THREADS,
            r -> new Thread(r, "vis-translate-" + taskId));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (LowcodeCodeVisualMethodIndexEntity idx : methodIndexList) {
                futures.add(pool.submit(() -> {
                    // Skip degraded methods
                    if ("DEGRADED".equals(idx.getParseStatus())) {
                        reusedCount.incrementAndGet();
                        return;
                    }
                    // Skip entry_flow methods
                    if ("ENTRY_FLOW".equals(idx.getGraphType())) {
                        reusedCount.incrementAndGet();
                        return;
                    }

                    String methodKey = idx.getMethodKey();
                    TranslateState state = ctx.getTranslateState(methodKey);

                    if (state == TranslateState.DONE) {
                        reusedCount.incrementAndGet();
                        idx.setParseStatus("REUSED");
                        return;
                    }

                    // A false return means the key could not be claimed, so this task only waits
                    // and reports instead of translating.
                    if (!ctx.tryStartTranslating(methodKey)) {
                        // Another thread is handling it — wait briefly; failed if that translation failed
                        waitForTranslation(ctx, methodKey);
                        // The wait is capped, so if it ends while the state is neither DONE nor
                        // FAILED, the method is still counted and marked REUSED.
                        if (ctx.getTranslateState(methodKey) == TranslateState.FAILED) {
                            idx.setParseStatus("FAILED");
                            return;
                        }
                        reusedCount.incrementAndGet();
                        idx.setParseStatus("REUSED");
                        return;
                    }

                    // We own the translation
                    try {
                        // The graph type is always WEB_ENDPOINT_FLOW here, whatever graph type the
                        // index entry carries.
                        GraphType graphType = GraphType.WEB_ENDPOINT_FLOW;
                        FlowGraphTranslator translator = new FlowGraphTranslator(ctx, projectId);
                        MethodFlowGraph graph = translator.translate(methodKey, graphType);
                        // A null graph is treated like an exception: the state becomes FAILED and
                        // no store entity is added.
                        if (graph == null) {
                            ctx.setTranslateState(methodKey, TranslateState.FAILED);
                            idx.setParseStatus("FAILED");
                            return;
                        }

                        LowcodeCodeVisualGraphStoreEntity store = graphAssembleManager.buildGraphStore(graph, projectId, taskId, parseVersion);
                        graphList.add(store);

                        // DONE is set only after the store entity is in graphList, so a task that
                        // later sees DONE finds the graph already collected.
                        ctx.setTranslateState(methodKey, TranslateState.DONE);
                        translatedCount.incrementAndGet();
                        idx.setParseStatus("PARSED");

                    } catch (Exception e) {
                        log.error("Translation failed for {}", methodKey, e);
                        // Publishing FAILED lets tasks polling this key stop waiting and mark
                        // their own index entry FAILED.
                        ctx.setTranslateState(methodKey, TranslateState.FAILED);
                        idx.setParseStatus("FAILED");
                    }
                }));
            }

            // Each task catches its own translation errors, so only exceptions thrown outside that
            // try reach here; they are logged, not rethrown.
            for (Future<?> f : futures) {
                try { f.get(); } catch (Exception e) { log.warn("Translate task failed", e); }
            }

        } finally {
            pool.shutdown();
        }

        log.info("Translation completed: {} translated, {} reused", translatedCount.get(), reusedCount.get());

        // FAILED methods count as neither translated nor reused, so the two counts can sum to less
        // than the input size.
        return new TranslateResult(graphList, translatedCount.get(), reusedCount.get());
    }

    private void waitForTranslation(SourceIndexContext ctx, String methodKey) {
        // Simple polling wait with max 1s
        for (int i = 0; i < 50; i++) {
            TranslateState s = ctx.getTranslateState(methodKey);
            if (s == TranslateState.DONE || s == TranslateState.FAILED) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
}
