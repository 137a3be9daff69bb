/*
 * Immutable outcome of a validation, created only through the two factories because the
 * constructor is private.
 */
package com.lorrorix.visualization.validator;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * 校验结果：passed 为 true 时 errors 为空。
 */
@Getter
public class ValidationResult {
    private final boolean passed;
    private final List<String> errors;

    private ValidationResult(boolean passed, List<String> errors) {
        this.passed = passed;
        this.errors = errors;
    }

    public static ValidationResult success() {
        // Passing results share the immutable empty list, so adding to their errors throws.
        return new ValidationResult(true, Collections.emptyList());
    }

    public static ValidationResult failure(List<String> errors) {
        // The given list is stored without a copy; an empty list still yields passed false.
        return new ValidationResult(false, errors);
    }
}
