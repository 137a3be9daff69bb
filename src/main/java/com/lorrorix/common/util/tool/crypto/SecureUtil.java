package com.lorrorix.common.util.tool.crypto;

/**
 * 加密工具（Hutool）
 */
public class SecureUtil extends cn.hutool.crypto.SecureUtil {
}
