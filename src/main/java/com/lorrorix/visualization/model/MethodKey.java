package com.lorrorix.visualization.model;

/**
 * 方法唯一标识值对象。
 * <p>
 * 承载"全限定类名 + # + 方法签名"的组合键。
 * 提供与字符串格式的双向转换能力。
 * </p>
 *
 * <h3>格式规范</h3>
 * <pre>
 * 完整格式: "com.example.UserService#getUser(Long)"
 *           └──────── 全限定类名 ──────────┘└─ 方法签名 ─┘
 * </pre>
 *
 * <h3>使用示例</h3>
 * <pre>{@code
 * // 从组成部分构建
 * MethodKey mk = MethodKey.of("com.example.UserService", "getUser(Long)");
 *
 * // 从字符串解析
 * MethodKey mk2 = MethodKey.parse("com.example.UserService#getUser(Long)");
 *
 * // 转换为字符串
 * String key = mk.toKey();  // "com.example.UserService#getUser(Long)"
 * }</pre>
 */
public class MethodKey {

    /** 全限定类名（如 com.example.UserService） */
    private final String fullClassName;

    /** 方法签名（如 getUser(Long)） */
    private final String methodSignature;

    /** 私有构造函数，禁止直接实例化 */
    private MethodKey(String fullClassName, String methodSignature) {
        this.fullClassName = fullClassName;
        this.methodSignature = methodSignature;
    }

    /**
     * 从类名和方法签名构建 MethodKey。
     *
     * @param fullClassName   全限定类名
     * @param methodSignature 方法签名（如 "getUser(Long)"）
     * @return MethodKey 实例
     */
    public static MethodKey of(String fullClassName, String methodSignature) {
        return new MethodKey(fullClassName, methodSignature);
    }

    /**
     * 从 MethodKey 字符串解析，按第一个 '#' 拆分。
     *
     * <p>支持格式: "com.example.UserService#getUser(Long)"。</p>
     *
     * @param methodKey MethodKey 字符串
     * @return MethodKey 实例
     * @throws IllegalArgumentException 不含 '#' 时抛出
     */
    public static MethodKey parse(String methodKey) {
        // Splitting at the first '#' keeps '#' out of the class part but allows it in the
        // signature: "a.B#m(C#D)" gives class "a.B" and signature "m(C#D)".
        int idx = methodKey.indexOf('#');
        if (idx < 0) {
            throw new IllegalArgumentException("Invalid methodKey: " + methodKey);
        }
        // Either part may be empty. For example, "#m()" gives an empty class name, and nothing
        // else is checked.
        return new MethodKey(methodKey.substring(0, idx), methodKey.substring(idx + 1));
    }

    /** @return 全限定类名 */
    public String getFullClassName() { return fullClassName; }

    /** @return 方法签名 */
    public String getMethodSignature() { return methodSignature; }

    /**
     * 转换为 MethodKey 字符串格式。
     *
     * @return 格式: "com.example.UserService#getUser(Long)"
     */
    public String toKey() {
        return fullClassName + "#" + methodSignature;
    }

    /**
     * 转换为字符串（与 {@link #toKey()} 等效）。
     */
    @Override
    public String toString() {
        return toKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MethodKey)) return false;
        MethodKey other = (MethodKey) o;
        // Both fields must be non-null here, because of() passes nulls through unchecked.
        return fullClassName.equals(other.fullClassName)
                && methodSignature.equals(other.methodSignature);
    }

    @Override
    public int hashCode() {
        // This hashes the same string toKey() builds, so equal keys always hash alike. Splits such
        // as "a#b"/"c" and "a"/"b#c" collide but stay unequal.
        return (fullClassName + "#" + methodSignature).hashCode();
    }
}
