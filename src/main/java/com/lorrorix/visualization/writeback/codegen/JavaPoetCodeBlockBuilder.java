/*
 * Converts a list of CodeStatement objects into a JavaPoet CodeBlock. It walks the list in order
 * and sends each statement kind to a helper that writes the matching Java syntax. Nested bodies go
 * back through appendStatement via appendAll, so each body is written between the builder's begin,
 * next and end control-flow calls. buildAsString renders the block as text and widens JavaPoet's
 * two-space indentation to four spaces. Throw expressions that match a BizException form are
 * rewritten so that BizException and ResultCode are passed as types through $T rather than as
 * plain text.
 */
package com.lorrorix.visualization.writeback.codegen;

import com.lorrorix.visualization.writeback.AtomicMethodDef;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CodeStatement 列表 → JavaPoet CodeBlock 转换器
 */
public final class JavaPoetCodeBlockBuilder {

    private JavaPoetCodeBlockBuilder() {}

    /**
     * Type references used by emitThrow, so the exception and result-code classes go into the
     * output as JavaPoet types.
     */
    private static final ClassName BIZ_EXCEPTION = ClassName.get("com.lorrorix.common.exception", "BizException");
    private static final ClassName RESULT_CODE = ClassName.get("com.lorrorix.common.domain", "ResultCode");
    /**
     * Group 1 holds the ResultCode constant and group 2 holds any trailing arguments. For example,
     * "new BizException(ResultCode.NOT_FOUND, msg)" gives "NOT_FOUND" and ", msg".
     */
    private static final Pattern BIZ_EX_WITH_RESULT_CODE =
            Pattern.compile("^new\\s+BizException\\(ResultCode\\.(\\w+)(.*)\\)$");
    /**
     * Fallback for any other BizException constructor call. Group 1 is the whole argument text.
     */
    private static final Pattern BIZ_EX_SIMPLE =
            Pattern.compile("^new\\s+BizException\\((.*)\\)$");

    /**
     * 从 CodeStatement 列表构建 CodeBlock
     */
    public static CodeBlock build(List<CodeStatement> statements) {
        CodeBlock.Builder builder = CodeBlock.builder();
        // A null list yields an empty block rather than an exception.
        if (statements == null) return builder.build();

        // A null element matches none of the instanceof checks in appendStatement and emits
        // nothing.
        for (CodeStatement stmt : statements) {
            appendStatement(builder, stmt);
        }

        return builder.build();
    }

    /**
     * 构建 CodeBlock 并输出为字符串
     */
    public static String buildAsString(List<CodeStatement> statements) {
        CodeBlock codeBlock = build(statements);
        String raw = codeBlock.toString();
        // CodeBlock.toString indents two spaces per level, and this step rewrites that indentation
        // to four spaces.
        return convertTo4SpaceIndent(raw);
    }

    /**
     * 将 2-space 缩进转为 4-space 缩进
     * 每级 2 空格缩进转为每级 4 空格缩进，奇数剩余的 1 个空格原样保留
     */
    static String convertTo4SpaceIndent(String code) {
        if (code == null || code.isEmpty()) return code;
        StringBuilder result = new StringBuilder();
        // A limit of -1 keeps trailing empty strings, so "a\n" splits into "a" and "" and the
        // trailing newline is restored on rejoin.
        String[] lines = code.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // 计算前导空格数
            int spaces = 0;
            while (spaces < line.length() && line.charAt(spaces) == ' ') {
                spaces++;
            }
            // 将 2-space 缩进层级转为 4-space
            int indentLevels = spaces / 2;
            // Example: 5 leading spaces give 2 levels and a remainder of 1, which becomes 8 + 1 =
            // 9 spaces. Only spaces are counted, not tabs.
            int remainder = spaces % 2;
            result.append("    ".repeat(indentLevels));
            result.append(" ".repeat(remainder));
            result.append(line.substring(spaces));
            // A newline goes only between lines, so the output keeps the input's line count.
            if (i < lines.length - 1) result.append('\n');
        }
        return result.toString();
    }

    private static void appendStatement(CodeBlock.Builder builder, CodeStatement stmt) {
        // Dispatches on the runtime type, and a type not listed here emits nothing. $L inserts
        // text verbatim, and addStatement adds the semicolon and newline.
        if (stmt instanceof CodeStatement.SimpleStatement s) {
            builder.addStatement("$L", s.getCode());
        } else if (stmt instanceof CodeStatement.ReturnStatement s) {
            // A null or empty expression gives a bare "return;".
            if (s.getExpression() == null || s.getExpression().isEmpty()) {
                builder.addStatement("return");
            } else {
                builder.addStatement("return $L", s.getExpression());
            }
        } else if (stmt instanceof CodeStatement.ThrowStatement s) {
            // With a condition, the throw is wrapped in its own if block. Otherwise it is emitted
            // unconditionally.
            if (s.getCondition() != null && !s.getCondition().isEmpty()) {
                builder.beginControlFlow("if ($L)", s.getCondition());
                emitThrow(builder, s.getExceptionExpr());
                builder.endControlFlow();
            } else {
                emitThrow(builder, s.getExceptionExpr());
            }
        } else if (stmt instanceof CodeStatement.BreakStatement) {
            builder.addStatement("break");
        } else if (stmt instanceof CodeStatement.ContinueStatement) {
            builder.addStatement("continue");
        } else if (stmt instanceof CodeStatement.CommentStatement s) {
            // Uses add rather than addStatement so the comment line gets no semicolon.
            builder.add("// $L\n", s.getText());
        } else if (stmt instanceof CodeStatement.RawCodeBlock s) {
            appendRawCodeBlock(builder, s.getCode());
        } else if (stmt instanceof CodeStatement.BlockStatement s) {
            // Children are inlined at the current indentation with no enclosing braces.
            if (s.getStatements() != null) {
                for (CodeStatement child : s.getStatements()) {
                    appendStatement(builder, child);
                }
            }
        } else if (stmt instanceof CodeStatement.IfBlock s) {
            appendIfBlock(builder, s);
        } else if (stmt instanceof CodeStatement.ForBlock s) {
            appendForBlock(builder, s);
        } else if (stmt instanceof CodeStatement.WhileBlock s) {
            builder.beginControlFlow("while ($L)", s.getCondition());
            appendAll(builder, s.getBody());
            builder.endControlFlow();
        } else if (stmt instanceof CodeStatement.DoWhileBlock s) {
            builder.beginControlFlow("do");
            appendAll(builder, s.getBody());
            // endControlFlow with a format closes the brace and appends the condition, giving "}
            // while (cond);".
            builder.endControlFlow("while ($L)", s.getCondition());
        } else if (stmt instanceof CodeStatement.SwitchBlock s) {
            appendSwitchBlock(builder, s);
        } else if (stmt instanceof CodeStatement.TryCatchBlock s) {
            appendTryCatchBlock(builder, s);
        } else if (stmt instanceof CodeStatement.AtomicMethodCallSite s) {
            // The argument is always the literal name content, so the generated code needs a
            // variable of that name in scope.
            builder.addStatement("$L.$L(content)", s.getReceiver(), s.getMethodName());
        } else if (stmt instanceof CodeStatement.ComponentCallBlock s) {
            appendComponentCallBlock(builder, s);
        }
    }

    private static void appendIfBlock(CodeBlock.Builder builder, CodeStatement.IfBlock s) {
        builder.beginControlFlow("if ($L)", s.getCondition());
        appendAll(builder, s.getThenBody());

        if (s.getElseIfClauses() != null) {
            for (CodeStatement.ElseIfClause clause : s.getElseIfClauses()) {
                // nextControlFlow closes the previous brace and opens the next branch, giving "}
                // else if (c) {". An else-if with an empty body is still written.
                builder.nextControlFlow("else if ($L)", clause.getCondition());
                appendAll(builder, clause.getBody());
            }
        }

        // An empty or null else body writes no else branch at all.
        if (s.getElseBody() != null && !s.getElseBody().isEmpty()) {
            builder.nextControlFlow("else");
            appendAll(builder, s.getElseBody());
        }

        builder.endControlFlow();
    }

    private static void appendForBlock(CodeBlock.Builder builder, CodeStatement.ForBlock s) {
        // The enhanced form prints "for (Type var : iterable)". The classic form prints init,
        // condition and update verbatim.
        if (s.isEnhanced()) {
            builder.beginControlFlow("for ($L $L : $L)", s.getElementType(), s.getVarName(), s.getIterable());
        } else {
            builder.beginControlFlow("for ($L; $L; $L)", s.getInit(), s.getCondition(), s.getUpdate());
        }
        appendAll(builder, s.getBody());
        builder.endControlFlow();
    }

    private static void appendSwitchBlock(CodeBlock.Builder builder, CodeStatement.SwitchBlock s) {
        builder.beginControlFlow("switch ($L)", s.getSelector());
        // case 标签手动格式化，case 体单独缩进一级
        if (s.getCases() != null) {
            for (CodeStatement.CaseClause caseClause : s.getCases()) {
                if (caseClause.isDefault()) {
                    builder.add("default:\n");
                } else {
                    builder.add("case $L:\n", caseClause.getLabel());
                }
                // The case body sits one level deeper than its label. No break is added, so
                // whether a case falls through depends entirely on its body.
                builder.indent();
                appendAll(builder, caseClause.getBody());
                builder.unindent();
            }
        }
        builder.endControlFlow();
    }

    private static void appendTryCatchBlock(CodeBlock.Builder builder, CodeStatement.TryCatchBlock s) {
        builder.beginControlFlow("try");
        appendAll(builder, s.getTryBody());

        if (s.getCatches() != null) {
            for (CodeStatement.CatchClause catchClause : s.getCatches()) {
                // Each catch is chained onto the previous block in list order.
                builder.nextControlFlow("catch ($L $L)",
                        catchClause.getExceptionType(), catchClause.getVarName());
                appendAll(builder, catchClause.getBody());
            }
        }

        // The finally branch is written only when its body is non-empty.
        if (s.getFinallyBody() != null && !s.getFinallyBody().isEmpty()) {
            builder.nextControlFlow("finally");
            appendAll(builder, s.getFinallyBody());
        }

        builder.endControlFlow();
    }

    private static void appendComponentCallBlock(CodeBlock.Builder builder, CodeStatement.ComponentCallBlock s) {
        // Emits four steps: create the config object, call each setter on it, look up the
        // component by name from componentService, then execute it with the config and content.
        // Both componentService and content must exist where the code is placed.
        builder.addStatement("$L $L = new $L()", s.getConfClassName(), s.getConfVarName(), s.getConfClassName());
        if (s.getSetters() != null) {
            for (AtomicMethodDef.SetterCall setter : s.getSetters()) {
                builder.addStatement("$L.$L($L)", s.getConfVarName(), setter.getMethod(), setter.getValue());
            }
        }
        // $S writes the component name as an escaped string literal.
        builder.addStatement("Component<$L> $L = componentService.get($S)",
                s.getReturnTypeGeneric(), s.getComponentVarName(), s.getComponentName());
        builder.addStatement("$L.execute($L, content)", s.getComponentVarName(), s.getConfVarName());
    }

    /**
     * 将 RawCodeBlock 中的源码逐行拆分，使 JavaPoet 能正确添加分号；跨多行的语句先拼成一行。
     */
    private static void appendRawCodeBlock(CodeBlock.Builder builder, String code) {
        // Example: the lines "int x =" and "5;" build pending as "int x = ", then "int x = 5;".
        // The semicolon is stripped and addStatement writes it back as "int x = 5;".
        if (code == null || code.isEmpty()) return;

        String[] lines = code.split("\n", -1);
        String pending = "";
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                // Blank lines are kept as empty output lines.
                builder.add("\n");
            } else if (trimmed.startsWith("//") || trimmed.startsWith("/*")
                    || trimmed.startsWith("*") || trimmed.startsWith("@")) {
                // 注释和注解行：作为原样行输出
                builder.add("$L\n", trimmed);
            } else {
                // 普通语句行：未以分号或花括号结尾的行与下一行拼接，语句完整后去掉末尾分号用 addStatement 统一添加
                String stmtLine = pending + trimmed;
                // A line not ending in ";", "{" or "}" is held back and joined to the next
                // statement line with a single space.
                if (!stmtLine.endsWith(";") && !stmtLine.endsWith("{") && !stmtLine.endsWith("}")) {
                    pending = stmtLine + " ";
                    continue;
                }
                pending = "";
                if (stmtLine.endsWith(";")) {
                    // Dropped because addStatement appends its own semicolon, and keeping it would
                    // give ";;".
                    stmtLine = stmtLine.substring(0, stmtLine.length() - 1);
                }
                builder.addStatement("$L", stmtLine);
            }
        }
        // Text still unterminated at the end is flushed as a final statement, with its trailing
        // space trimmed.
        if (!pending.isEmpty()) {
            builder.addStatement("$L", pending.trim());
        }
    }

    /**
     * 处理 throw 语句，自动 import BizException 和 ResultCode
     */
    private static void emitThrow(CodeBlock.Builder builder, String exceptionExpr) {
        if (exceptionExpr == null) {
            // A null expression becomes "throw new RuntimeException();".
            builder.addStatement("throw $L", "new RuntimeException()");
            return;
        }
        // The expression is trimmed before matching, and matches() requires the whole string to
        // fit the pattern.
        Matcher m = BIZ_EX_WITH_RESULT_CODE.matcher(exceptionExpr.trim());
        if (m.matches()) {
            String resultCodeField = m.group(1);
            String rest = m.group(2);
            // Example: "new BizException(ResultCode.NOT_FOUND, msg)" is re-emitted with
            // BizException and ResultCode passed as types and ", msg" appended verbatim.
            builder.addStatement("throw new $T($T.$L$L)", BIZ_EXCEPTION, RESULT_CODE, resultCodeField, rest);
            return;
        }
        // This check must come second, because this pattern also accepts the ResultCode form and
        // would leave ResultCode as plain text.
        Matcher m2 = BIZ_EX_SIMPLE.matcher(exceptionExpr.trim());
        if (m2.matches()) {
            builder.addStatement("throw new $T($L)", BIZ_EXCEPTION, m2.group(1));
            return;
        }
        // Any other expression is written unchanged after "throw".
        builder.addStatement("throw $L", exceptionExpr);
    }

    private static void appendAll(CodeBlock.Builder builder, List<CodeStatement> statements) {
        // A null body is treated as empty, so callers can pass optional bodies directly.
        if (statements == null) return;
        for (CodeStatement stmt : statements) {
            appendStatement(builder, stmt);
        }
    }
}
