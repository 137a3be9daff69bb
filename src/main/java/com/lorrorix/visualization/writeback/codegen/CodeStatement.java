/*
 * Models a Java method body as a tree of statement nodes for code generation. Leaf nodes hold
 * source text as strings, and block nodes hold nested statement lists. AtomicMethodCallSite and
 * ComponentCallBlock describe calls as structured data rather than raw text. renameCallSites
 * changes that tree in place: it walks the body lists of the block types it recognises and
 * rewrites the method names of matching call sites. The nodes are mutable Lombok data classes, so
 * a rename is visible to every holder of the same lists.
 */
package com.lorrorix.visualization.writeback.codegen;

import com.lorrorix.visualization.writeback.AtomicMethodDef;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public abstract class CodeStatement {

    // Recursively renames call sites found in renameMap; a null receiver matches any receiver.
    public static void renameCallSites(List<CodeStatement> statements, String receiver,
                                       Map<String, String> renameMap) {
        // This guard also covers nested bodies: an IfBlock whose elseBody is null recurses here
        // and returns at once.
        if (statements == null || renameMap == null || renameMap.isEmpty()) return;
        for (CodeStatement stmt : statements) {
            if (stmt instanceof AtomicMethodCallSite cs) {
                // The check calls equals on the argument, so a call site whose own receiver is
                // null matches only when the receiver argument is null too. With receiver "svc"
                // and map {a→b}, svc.a becomes svc.b and this.a is left alone.
                if (receiver == null || receiver.equals(cs.getReceiver())) {
                    // Each call site is looked up once by its current name, so renames do not
                    // chain: with map {a→b, b→c}, a becomes b, not c.
                    if (renameMap.containsKey(cs.getMethodName())) {
                        cs.setMethodName(renameMap.get(cs.getMethodName()));
                    }
                }
            } else if (stmt instanceof IfBlock ib) {
                renameCallSites(ib.getThenBody(), receiver, renameMap);
                // Clause lists are null-checked here because the early return only guards
                // statement lists, not the else-if, case or catch lists.
                if (ib.getElseIfClauses() != null)
                    for (ElseIfClause c : ib.getElseIfClauses())
                        renameCallSites(c.getBody(), receiver, renameMap);
                renameCallSites(ib.getElseBody(), receiver, renameMap);
            } else if (stmt instanceof ForBlock fb) {
                renameCallSites(fb.getBody(), receiver, renameMap);
            } else if (stmt instanceof WhileBlock wb) {
                renameCallSites(wb.getBody(), receiver, renameMap);
            } else if (stmt instanceof DoWhileBlock dwb) {
                renameCallSites(dwb.getBody(), receiver, renameMap);
            } else if (stmt instanceof SwitchBlock sb) {
                if (sb.getCases() != null)
                    for (CaseClause c : sb.getCases())
                        renameCallSites(c.getBody(), receiver, renameMap);
            } else if (stmt instanceof TryCatchBlock tcb) {
                renameCallSites(tcb.getTryBody(), receiver, renameMap);
                if (tcb.getCatches() != null)
                    for (CatchClause c : tcb.getCatches())
                        renameCallSites(c.getBody(), receiver, renameMap);
                renameCallSites(tcb.getFinallyBody(), receiver, renameMap);
            } else if (stmt instanceof BlockStatement bs) {
                // Any type not listed, such as SimpleStatement, RawCodeBlock or
                // ComponentCallBlock, is skipped, so method names inside code strings are never
                // renamed.
                renameCallSites(bs.getStatements(), receiver, renameMap);
            }
        }
    }

    @Data @AllArgsConstructor
    public static class SimpleStatement extends CodeStatement {
        private String code;
    }

    @Data @AllArgsConstructor
    public static class ReturnStatement extends CodeStatement {
        private String expression;
    }

    @Data @AllArgsConstructor
    public static class ThrowStatement extends CodeStatement {
        private String condition;
        private String exceptionExpr;
    }

    /**
     * These two types have no fields and no Lombok annotations, so equality is Object identity.
     */
    public static class BreakStatement extends CodeStatement {
    }

    public static class ContinueStatement extends CodeStatement {
    }

    @Data @AllArgsConstructor
    public static class CommentStatement extends CodeStatement {
        private String text;
    }

    @Data @AllArgsConstructor
    public static class RawCodeBlock extends CodeStatement {
        private String code;
    }

    @Data @AllArgsConstructor
    public static class BlockStatement extends CodeStatement {
        private List<CodeStatement> statements;
    }

    /**
     * The no-args constructor lets an IfBlock be built empty and filled through the setters.
     */
    @Data @NoArgsConstructor @AllArgsConstructor
    public static class IfBlock extends CodeStatement {
        private String condition;
        private List<CodeStatement> thenBody;
        private List<ElseIfClause> elseIfClauses;
        private List<CodeStatement> elseBody;
    }

    @Data @AllArgsConstructor
    public static class ElseIfClause {
        private String condition;
        private List<CodeStatement> body;
    }

    /**
     * One class covers both loop forms, and enhanced selects which field group applies.
     * standardFor leaves elementType, varName and iterable null. enhancedFor leaves init,
     * condition and update null. For example, enhancedFor("String", "s", "names", body) sets only
     * the enhanced fields.
     */
    @Data @NoArgsConstructor
    public static class ForBlock extends CodeStatement {
        private boolean enhanced;
        private String init;
        private String condition;
        private String update;
        private String elementType;
        private String varName;
        private String iterable;
        private List<CodeStatement> body;

        public static ForBlock standardFor(String init, String condition, String update,
                                           List<CodeStatement> body) {
            ForBlock fb = new ForBlock();
            fb.enhanced = false;
            fb.init = init;
            fb.condition = condition;
            fb.update = update;
            fb.body = body;
            return fb;
        }

        public static ForBlock enhancedFor(String elementType, String varName,
                                           String iterable, List<CodeStatement> body) {
            ForBlock fb = new ForBlock();
            fb.enhanced = true;
            fb.elementType = elementType;
            fb.varName = varName;
            fb.iterable = iterable;
            fb.body = body;
            return fb;
        }
    }

    @Data @AllArgsConstructor
    public static class WhileBlock extends CodeStatement {
        private String condition;
        private List<CodeStatement> body;
    }

    /**
     * The all-args constructor follows field order, so it takes the body before the condition, the
     * reverse of WhileBlock.
     */
    @Data @AllArgsConstructor
    public static class DoWhileBlock extends CodeStatement {
        private List<CodeStatement> body;
        private String condition;
    }

    @Data @AllArgsConstructor
    public static class SwitchBlock extends CodeStatement {
        private String selector;
        private List<CaseClause> cases;
    }

    @Data @AllArgsConstructor
    public static class CaseClause {
        private String label;
        /**
         * Lombok names the accessors for a boolean field called isDefault isDefault() and
         * setDefault(boolean).
         */
        private boolean isDefault;
        private List<CodeStatement> body;
    }

    @Data @AllArgsConstructor
    public static class TryCatchBlock extends CodeStatement {
        private List<CodeStatement> tryBody;
        private List<CatchClause> catches;
        private List<CodeStatement> finallyBody;
    }

    @Data @AllArgsConstructor
    public static class CatchClause {
        private String exceptionType;
        private String varName;
        private List<CodeStatement> body;
    }

    /**
     * renameCallSites rewrites methodName in place, while receiver is only read for matching.
     */
    @Data @AllArgsConstructor
    public static class AtomicMethodCallSite extends CodeStatement {
        private String receiver;
        private String methodName;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    public static class ComponentCallBlock extends CodeStatement {
        private String confClassName;
        private String confVarName;
        private List<AtomicMethodDef.SetterCall> setters;
        private String componentName;
        private String componentVarName;
        private String returnTypeGeneric;
    }
}
