package com.lorrorix.visualization.writeback;

import lombok.Data;

/**
 * Project-level generation config for {@link SkeletonGenerator}.
 */
@Data
public class ProjectGenConfig {

    /** Base package of the generated sources; null derives it from each class's own package. */
    private String basePackage;

    /**
     * All fields are null, so the base package is derived per class.
     */
    public static ProjectGenConfig defaults() {
        return new ProjectGenConfig();
    }
}
