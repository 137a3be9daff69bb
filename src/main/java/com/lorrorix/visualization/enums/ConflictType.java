/*
 * Lists three conflict levels, from no conflict through compatible to breaking change.
 */
package com.lorrorix.visualization.enums;

public enum ConflictType {
    NO_CONFLICT,
    COMPATIBLE_CHANGE,
    BREAKING_CHANGE
}
