package com.lorrorix.visualization.model;

import com.lorrorix.visualization.enums.CodeLayer;
import com.lorrorix.visualization.enums.GraphType;
import com.lorrorix.visualization.enums.ParadigmLevel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 方法流转图结构。
 */
@Data
public class MethodFlowGraph {
    /** 方法唯一标识：全限定类名 + #方法签名 */
    private String methodKey;
    /** 图类型 */
    private GraphType graphType;
    /** 图名称 */
    private String graphName;
    /** 节点列表 */
    private List<FlowNode> nodes = new ArrayList<>();
    /** 边列表 */
    private List<FlowEdge> edges = new ArrayList<>();
    /** 递归引用资源数 */
    private int recursiveRefCount;
    /** 节点统计 */
    private int nodeCount;
    /** 边统计 */
    private int edgeCount;
    /** 范式匹配级别 */
    private ParadigmLevel paradigmLevel;
    /** 代码层级 */
    private CodeLayer codeLayer;
    /** 预编译的 processConf JSON */
    private String processConfJson;

    // 入口方法 Controller 元数据
    /** 入口方法的 HTTP 方法类型（GET/POST/PUT/DELETE 等） */
    private String entryHttpMethod;
    /** 入口方法的完整 URL */
    private String entryUrl;
    /** 入口方法的输入参数列表（如 "userId: String", "request: UserRequest"） */
    private List<String> inputParams;
    /** 入口方法的返回值描述（如 "Result<UserVO>", "ResponseEntity<String>"） */
    private List<String> outputParams;

    // Controller 归属方法元数据
    /**
     * 该资源所属的 Controller 入口方法标识（如 "com.example.UserController#getUser(Long)"）。
     */
    private String controllerMethodKey;

    /**
     * Controller 归属方法的函数注释（Javadoc 描述）。
     * <p>
     * 对应 {@link #controllerMethodKey} 的 Javadoc，
     * 例如 "查询用户信息"，"获取所有订单" 等。
     * </p>
     */
    private String controllerJavadoc;

    /**
     * Controller 归属方法的类名（如 "UserController"、"OrderController"）。
     */
    private String controllerClassName;
}
