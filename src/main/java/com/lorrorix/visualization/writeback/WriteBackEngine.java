package com.lorrorix.visualization.writeback;

import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.model.MethodFlowGraph;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Entry point for code write-back operations.
 * <p>
 * Dispatches to the appropriate strategy based on the method's
 * {@link ParadigmLevel}:
 * <ul>
 *   <li>{@link ParadigmLevel#PARADIGM_FULL} → {@link TemplateWriteBackStrategy}</li>
 *   <li>{@link ParadigmLevel#PARADIGM_PARTIAL} → {@link AstPatchWriteBackStrategy}</li>
 *   <li>{@link ParadigmLevel#NON_PARADIGM} → throws
 *       {@link UnsupportedOperationException}</li>
 * </ul>
 */
@Slf4j
@Component
public class WriteBackEngine {

    @Resource
    private TemplateWriteBackStrategy templateStrategy;

    @Resource
    private AstPatchWriteBackStrategy astPatchStrategy;

    /**
     * Write back an edited flow graph to source code.
     * <p>
     * This method does not write any file; it produces the generated
     * source text and computes a diff preview.
     *
     * @param editedGraph the edited method flow graph
     * @param originalSourcePath the original source file path (used for diff)
     * @param level the method's paradigm compliance level
     * @return a {@link WriteBackResult} with the generated source and metadata
     * @throws UnsupportedOperationException if the level is NON_PARADIGM
     */
    public WriteBackResult writeBack(MethodFlowGraph editedGraph, String originalSourcePath, ParadigmLevel level) {
        // The path and an empty warnings list are set before anything can fail, so a failed result
        // still carries them and warnings is never null.
        WriteBackResult result = new WriteBackResult();
        result.setTargetFilePath(originalSourcePath);
        result.setWarnings(new ArrayList<String>());

        try {
            String generatedSource;

            // A null level makes this switch throw NullPointerException. The generic catch below
            // turns that into a failed result instead of propagating it.
            switch (level) {
                case PARADIGM_FULL:
                    // 控制流或带步骤配置的图只递归生成一次：方法体与它调用的原子方法出自同一次生成；线性图仍由模板生成整个方法
                    TemplateWriteBackStrategy.GenerationResult generation = templateStrategy.generateWithResult(editedGraph);
                    String body = generation.getMainBodyStatements() != null
                            ? generation.getMainBody() : templateStrategy.generate(editedGraph);
                    // The result's own otherSources map is passed in, so whatever the strategy
                    // puts there is returned with this result.
                    generatedSource = astPatchStrategy.replaceMethodBody(editedGraph, originalSourcePath, body,
                            generation, result.getOtherSources());
                    break;

                case PARADIGM_PARTIAL:
                    generatedSource = astPatchStrategy.applyPatch(editedGraph, originalSourcePath);
                    break;

                case NON_PARADIGM:
                    throw new UnsupportedOperationException(
                            "Write-back is not supported for NON_PARADIGM methods. "
                            + "Only PARADIGM_FULL and PARADIGM_PARTIAL methods can be written back.");

                // This is unreachable for the three current levels. A newly added ParadigmLevel
                // constant lands here and becomes a failed result through the catch below.
                default:
                    throw new IllegalArgumentException(
                            "Unknown ParadigmLevel: " + level);
            }

            // Success is set before the diff step. An unreadable original only leaves diffPreview
            // null and does not fail the write-back.
            result.setSuccess(true);
            result.setGeneratedSource(generatedSource);

            // Compute diff preview against original source
            String originalSource = readOriginalSource(originalSourcePath);
            if (originalSource != null) {
                String diff = generateUnifiedDiff(originalSource, generatedSource, originalSourcePath);
                result.setDiffPreview(diff);
            }

        } catch (UnsupportedOperationException e) {
            // This is rethrown so an unsupported level reaches the caller as an exception rather
            // than a failed result. It also applies to any UnsupportedOperationException raised
            // inside the strategies.
            throw e;
        } catch (Exception e) {
            // Other failures are reported through the result. If getMessage() is null,
            // errorMessage is null too.
            log.error("Write-back failed for method {}: {}", editedGraph.getMethodKey(), e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
        }

        return result;
    }

    /**
     * Read the original source file content for diff generation.
     */
    private String readOriginalSource(String originalSourcePath) {
        try {
            // Only IOException is handled here. A malformed path string throws
            // InvalidPathException, which writeBack catches as a general failure.
            Path path = Paths.get(originalSourcePath);
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Cannot read original source for diff: {}", originalSourcePath);
            return null;
        }
    }

    /**
     * Generate a unified diff between the original and generated source.
     * <p>
     * Produces a standard unified diff format with context lines.
     *
     * @param original the original source text
     * @param generated the newly generated source text
     * @param filePath the file path for the diff header
     * @return a unified diff string
     */
    String generateUnifiedDiff(String original, String generated, String filePath) {
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits to [a, b, ""] and a change
        // in the final newline shows as a changed last line. Carriage returns are kept, so CRLF
        // lines are compared with their \r.
        String[] originalLines = original.split("\n", -1);
        String[] generatedLines = generated.split("\n", -1);

        StringBuilder diff = new StringBuilder();
        diff.append("--- a/").append(filePath).append('\n');
        diff.append("+++ b/").append(filePath).append('\n');

        // Simple line-based diff using longest common subsequence approach
        List<DiffHunk> hunks = computeHunks(originalLines, generatedLines);

        for (DiffHunk hunk : hunks) {
            // Starts are stored 0-based and printed 1-based, so a hunk whose first original line
            // is index 4 prints -5.
            diff.append(String.format("@@ -%d,%d +%d,%d @@\n",
                    hunk.origStart + 1, hunk.origCount,
                    hunk.genStart + 1, hunk.genCount));

            for (DiffLine line : hunk.lines) {
                diff.append(line.prefix).append(line.content).append('\n');
            }
        }

        return diff.toString();
    }

    /**
     * Compute diff hunks using a simplified LCS-based line diff.
     */
    private List<DiffHunk> computeHunks(String[] original, String[] generated) {
        // Build edit script using dynamic programming
        int[][] lcs = buildLcsTable(original, generated);

        // Backtrack to produce diff lines
        int i = original.length;
        int j = generated.length;

        List<DiffLine> rawDiff = new ArrayList<DiffLine>();

        // The walk starts at the end of both files and prepends each line, so rawDiff ends up in
        // top-to-bottom order. An added line is taken first when walking backwards, so within one
        // change block the removed lines come out before the added ones.
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && original[i - 1].equals(generated[j - 1])) {
                // Common line
                rawDiff.add(0, new DiffLine(" ", original[i - 1], i - 1, j - 1));
                i--;
                j--;
            } else if (j > 0 && (i == 0 || i >= lcs.length || j >= lcs[0].length
                    || lcs[i][j - 1] >= lcs[i - 1][j])) {
                // Line added in generated (outside a capped table, fall back to a plain replace)
                rawDiff.add(0, new DiffLine("+", generated[j - 1], -1, j - 1));
                j--;
            } else if (i > 0) {
                // Line removed from original
                rawDiff.add(0, new DiffLine("-", original[i - 1], i - 1, -1));
                i--;
            }
        }

        // Group raw diff lines into hunks (with context)
        return groupIntoHunks(rawDiff, 3);
    }

    /**
     * Build the LCS (longest common subsequence) table for line diff.
     */
    private int[][] buildLcsTable(String[] a, String[] b) {
        // For large files, use a simpler approach with capped sizes
        int maxSize = 2000;
        // Both sides are capped when either one exceeds the limit. A full 2001 x 2001 int table is
        // about 16 MB.
        if (a.length > maxSize || b.length > maxSize) {
            // For very large files, build a table capped at maxSize lines
            return buildSimpleLcsTable(a, b, maxSize);
        }

        // dp[ii][jj] is the LCS length of the first ii lines of a and the first jj lines of b. Row
        // 0 and column 0 stay 0.
        int[][] dp = new int[a.length + 1][b.length + 1];
        for (int ii = 1; ii <= a.length; ii++) {
            for (int jj = 1; jj <= b.length; jj++) {
                if (a[ii - 1].equals(b[jj - 1])) {
                    dp[ii][jj] = dp[ii - 1][jj - 1] + 1;
                } else {
                    dp[ii][jj] = Math.max(dp[ii - 1][jj], dp[ii][jj - 1]);
                }
            }
        }
        return dp;
    }

    /**
     * Build a capped LCS table for very large files.
     */
    private int[][] buildSimpleLcsTable(String[] a, String[] b, int maxSize) {
        // Only the leading maxSize lines of each side enter the table. The backtrack in
        // computeHunks handles positions beyond it separately.
        int lenA = Math.min(a.length, maxSize);
        int lenB = Math.min(b.length, maxSize);
        int[][] dp = new int[lenA + 1][lenB + 1];
        for (int ii = 1; ii <= lenA; ii++) {
            for (int jj = 1; jj <= lenB; jj++) {
                if (a[ii - 1].equals(b[jj - 1])) {
                    dp[ii][jj] = dp[ii - 1][jj - 1] + 1;
                } else {
                    dp[ii][jj] = Math.max(dp[ii - 1][jj], dp[ii][jj - 1]);
                }
            }
        }
        return dp;
    }

    /**
     * Group raw diff lines into hunks with surrounding context lines.
     */
    private List<DiffHunk> groupIntoHunks(List<DiffLine> rawDiff, int contextLines) {
        List<DiffHunk> hunks = new ArrayList<DiffHunk>();

        // If there are no + or - lines, changeRegions stays empty and the diff holds only the two
        // header lines.
        if (rawDiff.isEmpty()) {
            return hunks;
        }

        // Find regions of changes and add context
        List<int[]> changeRegions = new ArrayList<int[]>();
        for (int idx = 0; idx < rawDiff.size(); idx++) {
            if (!" ".equals(rawDiff.get(idx).prefix)) {
                // Each change line claims contextLines on either side, and a window that starts at
                // or right after the previous region's end is merged into it. With 3, changes at 5
                // and 12 give [2,8] and [9,15], which merge into [2,15]. Changes at 5 and 13 stay
                // separate.
                int start = Math.max(0, idx - contextLines);
                int end = Math.min(rawDiff.size() - 1, idx + contextLines);
                if (!changeRegions.isEmpty()) {
                    int[] last = changeRegions.get(changeRegions.size() - 1);
                    if (start <= last[1] + 1) {
                        last[1] = end;
                        continue;
                    }
                }
                changeRegions.add(new int[]{start, end});
            }
        }

        // Build hunks from regions
        for (int[] region : changeRegions) {
            DiffHunk hunk = new DiffHunk();
            int origLine = -1;
            int genLine = -1;

            for (int idx = region[0]; idx <= region[1]; idx++) {
                DiffLine dl = rawDiff.get(idx);
                hunk.lines.add(dl);

                if (" ".equals(dl.prefix) || "-".equals(dl.prefix)) {
                    if (origLine == -1) origLine = dl.origIdx;
                    if (" ".equals(dl.prefix) || "-".equals(dl.prefix)) {
                        hunk.origCount++;
                    }
                }
                if (" ".equals(dl.prefix) || "+".equals(dl.prefix)) {
                    if (genLine == -1) genLine = dl.genIdx;
                    hunk.genCount++;
                }
            }

            // A region with no original-side lines, such as pure additions, has no origIdx, so its
            // start falls back to 0. The generated side works the same way.
            hunk.origStart = origLine >= 0 ? origLine : 0;
            hunk.genStart = genLine >= 0 ? genLine : 0;
            hunks.add(hunk);
        }

        return hunks;
    }

    /**
     * Represents a single line in a diff output.
     */
    private static class DiffLine {
        /**
         * Indexes are 0-based. origIdx is -1 on added lines and genIdx is -1 on removed lines.
         */
        final String prefix; // " ", "-", "+"
        final String content;
        final int origIdx;
        final int genIdx;

        DiffLine(String prefix, String content, int origIdx, int genIdx) {
            this.prefix = prefix;
            this.content = content;
            this.origIdx = origIdx;
            this.genIdx = genIdx;
        }
    }

    /**
     * Represents a hunk (contiguous block of changes with context).
     */
    private static class DiffHunk {
        /**
         * Starts are 0-based. Each count is the number of lines of that side inside the hunk,
         * context included.
         */
        int origStart;
        int origCount;
        int genStart;
        int genCount;
        final List<DiffLine> lines = new ArrayList<DiffLine>();
    }
}
