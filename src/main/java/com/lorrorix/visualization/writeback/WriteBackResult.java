package com.lorrorix.visualization.writeback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Result of a code write-back operation.
 * <p>
 * Contains the generated source text, a unified diff preview,
 * any warnings generated during the write-back process, and
 * the path of the target file being modified.
 */
@Data
public class WriteBackResult {

    /** Whether the write-back was completed successfully */
    private boolean success;

    /** The generated/modified source code text */
    private String generatedSource;

    /** The file path that will be / was modified */
    private String targetFilePath;

    /** Warning messages generated during write-back */
    private List<String> warnings;

    /** Unified diff between original and generated source (for display) */
    private String diffPreview;

    /** Error message if write-back failed */
    private String errorMessage;

    /** Other files the write-back changes (path → source), e.g. the DAO holding its atomic methods */
    private Map<String, String> otherSources = new LinkedHashMap<>();
}
