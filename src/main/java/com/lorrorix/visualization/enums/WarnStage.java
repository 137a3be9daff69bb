package com.lorrorix.visualization.enums;

/**
 * 降级告警来源阶段枚举
 *
 * <p>用于统一标记降级告警发生在哪个处理阶段。
 */
public enum WarnStage {

	/** 扫描阶段：文件不可读、编码异常、.class 文件等 */
	SCAN,

	/** AST 阶段：语法错误导致解析降级 */
	AST,

	/** 符号阶段：方法签名无法解析，歧义方法选首候选 */
	SYMBOL,

	/** 翻译阶段：mxc 翻译异常/语法不支持/ParseStatus=DEGRADED */
	TRANSLATE,

	/** 装配阶段：格式校验失败、跨边等 */
	ASSEMBLE,

	/** 布局阶段：布局计算异常 */
	LAYOUT
}
