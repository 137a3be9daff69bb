/*
 * Four node kinds for the structure graph, declared from project down to class.
 */
package com.lorrorix.visualization.enums;

/**
 * 图谱节点类型枚举
 */
public enum PackageNodeType {
    PROJECT, MODULE, PACKAGE, CLASS
}
