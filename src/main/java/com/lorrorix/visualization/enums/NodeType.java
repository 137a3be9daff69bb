/*
 * Maps every flow-node kind to the string identifier stored on a canvas node and to a Chinese
 * display label, and splits those kinds into structural nodes and component nodes. Each constant
 * carries both strings, while COMPONENT_TYPES lists the component kinds. isComponentType only
 * checks membership in that set, so any kind left out of it, such as BEGIN, IF or RETRY, counts as
 * structural. A reverse map built once at class initialisation turns an identifier back into a
 * constant through fromComponentType, but because some constants share an identifier, that lookup
 * does not fully invert getComponentType.
 */
package com.lorrorix.visualization.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 流程节点类型枚举
 * 
 * <p>节点类型分为两大类：
 * <ul>
 *   <li>结构类节点：通过 nodeType 直接标识</li>
 *   <li>组件类节点：属于 {@link #COMPONENT_TYPES}</li>
 * </ul>
 */
public enum NodeType {
    
    // ==================== 结构类节点 ====================
    // 这类节点在画布上直接对应 nodeType
    
    // --- 基础节点 ---
    /** 开始节点 */
    BEGIN("begin", "开始"),
    
    /** 结束节点 */
    END("end", "结束"),
    
    // --- 分支节点 ---
    /** if 分支入口（集合容器） */
    IF("ifProcess", "if else"),
    
    /** else if 条件 */
    ELSE_IF("ifCondition", "if条件"),
    
    /** else 条件 */
    ELSE("elseCondition", "else条件"),
    
    /** if 分支 shortcut（隐藏节点，用于分支结束汇聚） */
    IF_SHORTCUT("ifCondition-shortcut", "if条件集合"),
    
    /** switch-case 容器 */
    SWITCH("switchCaseProcess", "switch case"),
    
    /** case 条件 */
    CASE("caseCondition", "case"),
    
    /** case 条件 shortcut */
    CASE_SHORTCUT("case-shortcut", "case集合"),
    
    // --- 循环节点 ---
    /** for 循环容器 */
    FOR("loopProcess", "循环"),
    
    /** while 循环容器 */
    WHILE("loopProcess", "循环"),
    
    /** do-while 循环容器 */
    DO_WHILE("loopProcess", "循环"),
    
    // --- 异常处理节点 ---
    /** try-catch 容器 */
    TRY("tryCatchProcess", "try catch"),
    
    /** 重试节点 */
    RETRY("retryProcess", "重试"),
    
    /** 重试结束标记 */
    RETRY_END("retryProcess-end", "重试结束"),
    
    // --- 流程控制节点 ---
    /** return 返回节点 */
    RETURN("returnProcess", "结束"),
    
    /** throw 异常节点 */
    THROW("throwsException", "异常"),
    
    /** break 节点 */
    BREAK("breakProcess", "break"),
    
    /** continue 节点 */
    CONTINUE("continueProcess", "continue"),
    
    // --- 结束标记（用于构建 MERGE 聚合节点） ---
    /** if 结束标记 */
    IF_END("ifProcess-end", "if else结束"),
    
    /** 循环结束标记 */
    LOOP_END("loopProcess-end", "循环结束"),
    
    /** switch case 结束标记 */
    SWITCH_END("switchCaseProcess-end", "switch case 结束"),
    
    /** try catch 结束标记 */
    TRY_END("tryCatchProcess-end", "try catch结束"),

    /** 数据处理节点 */
    JS_PROCESS("jsProcess", "数据处理"),

    /** 日志打印节点 */
    LOG_PROCESS("logProcess", "日志"),

    /** 海牛数据处理节点 */
    SET_DATA("setData", "海牛数据处理"),

    /** 模版引擎节点 */
    TEMPLATE_ENGINE_PROCESS("templateEngineProcess", "模版引擎"),

    /** 参数校验 */
    PARAM_CHECK("paramCheck", "参数校验"),

    /** 存储缓存节点 */
    CACHE_RAM_PROCESS("cacheRamProcess", "内存缓存"),

    /** 本地方法调用 */
    MODULE_PROCESS("moduleProcess", "方法"),

    /**
     * Listed in COMPONENT_TYPES next to MODULE_PROCESS; its identifier moduleProcessV2 is
     * distinct, so each of the two constants resolves to itself through fromComponentType.
     */
    MODULE_PROCESS_V2("moduleProcessV2", "普通模块"),

    /** 执行指定方法 */
    RUN_METHOD_PROCESS("runMethodProcess", "本地调用"),

    /** 数据查询节点  且返回一个集合 */
    LORRORIX_QUERY_PROCESS("lorrorixQueryProcess", "批量查询"),
    /** 数据查询节点 返回一个对象 */
    LORRORIX_QUERY_ONE_PROCESS("lorrorixQueryOneProcess", "查询单个"),
    /** 数据查询节点 返回一个集合 */
    LORRORIX_QUERY_PROCESS_FOR_TEPL("lorrorixQueryProcessForTepl", "批量查询"),
    /** 数据更新节点 */
    LORRORIX_UPDATE_PROCESS("lorrorixUpdateProcess", "更新"),
    /** 数据添加节点 */
    LORRORIX_INSERT_PROCESS("lorrorixInsertProcess", "添加"),
    /** 数据删除节点 */
    LORRORIX_DELETE_PROCESS("lorrorixDeleteProcess", "删除"),

    /** 海牛数据查询总数 */
    LORRORIX_COUNT_PROCESS("lorrorixCountProcess", "查询count"),

    /** 海牛数据运行sql语句（lorrorixSqlProcess_v1） */
    LORRORIX_SQL_PROCESS("lorrorixSqlProcess", "sql语句"),

    /** 数据分析节点 */
    DATA_ANALYSIS_PROCESS("dataAnalysisProcess", "数据分析"),

    /** HTTP请求 */
    HTTP_REQUEST_PROCESS("httpRequestProcess", "http"),
    /**
     * Shares the label http with HTTP_REQUEST_PROCESS but has its own identifier,
     * httpRequestProcess1, so the reverse index keeps a separate entry for it; both are members of
     * COMPONENT_TYPES.
     */
    HTTP_REQUEST_PROCESS1("httpRequestProcess1", "http"),

    /** REST VS SPRING CLOUD */
    REST_PROCESS("restProcess", "rest/springCloud"),

    /** DUBBO消费者 */
    DUBBO_CONSUMER("dubboConsumer", "dubbo客户端"),

    /**
     * A component kind whose identifier differs from that of DUBBO_CONSUMER, so the two never
     * shadow each other in the reverse index.
     */
    DUBBOX_CONSUMER("dubboxConsumer", "dubbox客户端"),

    /** webService客户端 */
    WEB_SERVICE_CLIENT("webServiceClient", "webService客户端"),

    /** webSocket客户端 */
    WEBSOCKET_CLIENT("websocketClient", "websocket"),

    /** cos本地上传 */
    COS_LOCAL_FILE_UPLOAD("cosLocalFileUpload", "cos本地文件上传"),

    /** 文件内容读取 */
    FILE_READ_PROCESS("fileReadProcess", "读取文件内容"),

    /** 本地上传 */
    LOCAL_FILE_UPLOAD("localFileUpload", "本地上传"),

    /** 文件下载 */
    FILE_DOWNLOAD("fileDownload", "本地下载"),

    /** cos文件删除 */
    COS_FILE_DELETE("cosFileDelete", "cos文件删除"),

    /** 本地文件删除 */
    LOCAL_FILE_DELETE("localFileDelete", "本地文件删除"),

    /** 文件解压 */
    UN_ZIP("unZip", "zip文件解压"),

    /** 上传到Fdfs */
    FDFS_UPLOAD("fdfsUpload", "Fdfs文件上传"),

    /** 上传到oss */
    FILE_UPLOAD("fileUpload", "oss文件上传"),

    /** 上传到cos */
    COS_FILE_UPLOAD("cosFileUpload", "cos文件上传"),

    /** oss文件删除 */
    OSS_FILE_DELETE("ossFileDelete", "oss文件删除"),

    /** ssh文件上传 */
    SFTP_UPLOAD("sftpUpload", "sftp文件上传"),

    /** ssh文件下载 */
    SFTP_DOWNLOAD("sftpDownload", "sftp文件下载"),

    /** ssh文件删除 */
    SFTP_DELETE("sftpDelete", "sftp文件删除"),

    /**
     * The spreadsheet and document kinds are interleaved with the FTP constants here. Declaration
     * order affects values(), ordinal() and the first-wins reverse index, but none of these
     * identifiers collide, so each still maps back to itself, and COMPONENT_TYPES groups them by
     * purpose rather than by position.
     */
    EXCEL_READ("excelRead", "读取excel"),

    /** ftp文件上传 */
    FTP_UPLOAD("ftpUpload", "ftp文件上传"),

    /**
     * Its identifier excelWrite is unique, so fromComponentType("excelWrite") returns this
     * constant; it counts as a component through the Excel/Word group of COMPONENT_TYPES.
     */
    EXCEL_WRITE ("excelWrite", "写入excel"),

    /** ftp文件下载 */
    FTP_DOWNLOAD("ftpDownload", "ftp文件下载"),

    /**
     * A component kind as well, listed with the Excel/Word group in COMPONENT_TYPES regardless of
     * where it is declared.
     */
    EXCEL_WRITE_TEMPLATE("excelWriteTemplate", "按模版写入Excel"),

    /** ftp文件删除 */
    FTP_DELETE("ftpDelete", "ftp文件删除"),

    /** 文件转pdf */
    FILE_TO_PDF_PROCESS("fileToPdfProcess", "文件转pdf"),

    /**
     * Also a component kind; its unique identifier wordWriteTemplate maps straight back to it.
     */
    WORD_WRITE_TEMPLATE("wordWriteTemplate", "按word模版写入"),


    /** Minio 模块*/
    MINIO_FILE_PROCESS("minioFileProcess", "minio"),

    /** oss 模块*/
    OSS_FILE_PROCESS("ossFileProcess", "oss"),

    /** 华为OBS 模块*/
    OCEANSTOR_FILE_PROCESS("oceanstorFileProcess", "华为OBS"),

    /** cosFileDownload 模块*/
    COS_FILE_DOWNLOAD("cosFileDownload", "cos文件下载"),

    // 引擎节点
    /** 设置流程变量 */
    CAMUNDA_SET_VARIABLE_PROCESS("camundaSetVariableProcess", "设置流程变量"),
    /** 查询单个流程实例 */
    CAMUNDA_GET_INSTANCE_PROCESS("camundaGetInstanceProcess", "查询单个流程实例"),
    /** 操作流程实例 */
    CAMUNDA_INSTANCE_CONTR_PROCESS("camundaInstanceContrProcess", "操作流程实例"),
    /** 查询单个模型*/
    CAMUNDA_GET_MODEL_INSTANCE_PROCESS("camundaGetModelInstanceProcess", "查询单个模型"),

    /** 查询已执行的节点 */
    CAMUNDA_QUERY_HISTORIC_HIGH_LIGHT_PROCESS("camundaQueryHistoricHighLightProcess", "查询已执行的节点"),

    /** 流程定义 */
    CAMUNDA_CREATE_DEPLOYMENT_PROCESS("camundaCreateDeploymentProcess", "流程定义"),

    /** 查询流程定义 */
    CAMUNDA_QUERY_DEPLOYMENT_PROCESS("camundaQueryDeploymentProcess", "查询流程定义"),

    /** 查询一个流程定义 */
    CAMUNDA_GET_DEPLOYMENT_PROCESS("camundaGetDeploymentProcess", "查询一个流程定义"),

    /** 删除流程定义 */
    CAMUNDA_DEL_DEPLOYMENT_PROCESS("camundaDelDeploymentProcess", "删除流程定义"),

    /** 批量查询流程实例 */
    CAMUNDA_QUERY_INSTANCE_PROCESS("camundaQueryInstanceProcess", "批量查询流程实例"),

    /** 启动流程实例 */
    CAMUNDA_START_FLOW("camundaStartFlow", "启动流程实例"),

    /** 查询流程定义历史信息 */
    CAMUNDA_QUERY_INSTANCE_INFO_PROCESS("camundaQueryInstanceInfoProcess", "查询流程定义历史信息"),

    /** 删除流程实例 */
    CAMUNDA_DEL_INSTANCE_PROCESS("camundaDelInstanceProcess", "删除流程实例"),

    /** 查询待办任务 */
    CAMUNDA_QUERY_TASK("camundaQueryTask", "查询待办任务"),

    /** 查询历史任务 */
    CAMUNDA_QUERY_HISTORIC_TASK_PROCESS("camundaQueryHistoricTaskProcess", "查询历史任务"),

    /** 用户管理 */
    CAMUNDA_USER_PROCESS("camundaUserProcess", "用户管理"),

    /** 查询历史实例列表 */
    CAMUNDA_QUERY_HISTORIC_ACTIVITY_INSTANCE_PROCESS("camundaQueryHistoricActivityInstanceProcess", "查询历史实例"),

    /** 查询流程变量 */
    CAMUNDA_GET_PROCEESS_PROPERTIES_PROCESS("camundaGetProceessPropertiesProcess", "查询流程变量"),

    /** 查询一个规则 */
    CAMUNDA_GET_DMN_PROCESS("camundaGetDmnProcess", "查询一个规则定义"),

    /** 查询规则 */
    CAMUNDA_QUERY_DMN_PROCESS("camundaQueryDmnProcess", "批量查询规则定义"),

    /** 角色管理 */
    CAMUNDA_GROUP_PROCESS("camundaGroupProcess", "角色管理"),

    /** 更新用户信息 */
    CAMUNDA_UPDATE_USER_PROCESS("camundaUpdateUserProcess", "更新用户"),

    /** 查询用户任务扩展属性 */
    CAMUNDA_GET_TASK_PROPERTIES_PROCESS("camundaGetTaskPropertiesProcess", "查询用户任务扩展属性"),

    /** 查询各节点执行状态 */
    CAMUNDA_QUERY_NODE_STATUS_PROCESS("camundaQueryNodeStatusProcess", "查询各节点执行状态"),

    /** 查询可取回节点 */
    CAMUNDA_QUERY_RETRIEVABLE_NODE_PROCESS("camundaQueryRetrievableNodeProcess", "查询可取回节点"),

    /** 流程实例处理 */
    CAMUNDA_PROCINSTH_HNDLE_PROCESS("camundaProcinsthHndleProcess", "流程实例处理"),

    /** 查询可退回节点 */
    CAMUNDA_QUERY_RETURNABLE_NODE_PROCESS("camundaQueryReturnableNodeProcess", "查询可退回节点"),

    /** 删除角色 */
    CAMUNDA_DELETE_GROUP_PROCESS("camundaDeleteGroupProcess", "删除角色"),

    /** 流程预测 */
    CAMUNDA_SPECULATION_PROCESS("camundaSpeculationProcess", "流程预测"),

    /** 根据taskId查询流程实例 */
    CAMUNDA_GET_INSTANCE_BY_PROCESS("camundaGetInstanceByProcess", "根据taskId查询流程实例"),

    /** 任务处理（完成任务） */
    CAMUNDA_COMPLETE_TASK("camundaCompleteTask", "任务处理"),

    // ==================== 节点类型：事务节点 ====================
     
    /** 事务节点 */
    TRANSACTION("transactionProcess", "事务"),

    /** 事务节点结束 */
    TRANSACTION_END("transactionProcess-end", "事务结束"),

    /** 海牛数据运行sql语句（lorrorixSqlProcess_v2） */
    LORRORIX_SQL_PROCESS_V2("lorrorixSqlProcess_v2", "sql语句");
    // ==================== 枚举字段 ====================
    
    /** 组件类型标识（组件类节点使用） */
    private final String componentType;
    
    /** 中文名称 */
    private final String chineseName;

    // ==================== 静态集合 ====================


    /**
     * 组件类节点集合
     */
    public static final Set<NodeType> COMPONENT_TYPES = EnumSet.of(
            // 基础组件 (数据处理/工具)
            JS_PROCESS, LOG_PROCESS, SET_DATA, 
            TEMPLATE_ENGINE_PROCESS, PARAM_CHECK, CACHE_RAM_PROCESS,
            
            // 程序执行
            MODULE_PROCESS, MODULE_PROCESS_V2, RUN_METHOD_PROCESS,
            
            // 数据访问 (Lorrorix)
            LORRORIX_QUERY_PROCESS, LORRORIX_QUERY_ONE_PROCESS, 
            LORRORIX_QUERY_PROCESS_FOR_TEPL,
            LORRORIX_UPDATE_PROCESS, LORRORIX_INSERT_PROCESS, 
            LORRORIX_DELETE_PROCESS, LORRORIX_COUNT_PROCESS,
            LORRORIX_SQL_PROCESS, LORRORIX_SQL_PROCESS_V2,

            
            // 数据分析
            DATA_ANALYSIS_PROCESS,
            
            // 网络请求与 RPC
            HTTP_REQUEST_PROCESS, HTTP_REQUEST_PROCESS1,
            REST_PROCESS, DUBBO_CONSUMER, DUBBOX_CONSUMER, 
            WEB_SERVICE_CLIENT, WEBSOCKET_CLIENT,
            
            // 云存储 (COS/OSS/FastDFS/Minio/OBS)
            COS_LOCAL_FILE_UPLOAD, COS_FILE_UPLOAD, 
            COS_FILE_DELETE, COS_FILE_DOWNLOAD,
            OSS_FILE_PROCESS, OSS_FILE_DELETE,
            FDFS_UPLOAD, FILE_UPLOAD, 
            MINIO_FILE_PROCESS, OCEANSTOR_FILE_PROCESS,
            
            // 本地文件操作
            FILE_READ_PROCESS, LOCAL_FILE_UPLOAD, 
            FILE_DOWNLOAD, LOCAL_FILE_DELETE, UN_ZIP,
            
            // 文件转换
            FILE_TO_PDF_PROCESS,
            
            // Excel/Word 操作
            EXCEL_READ, EXCEL_WRITE, EXCEL_WRITE_TEMPLATE,
            WORD_WRITE_TEMPLATE,
            
            // SFTP 操作
            SFTP_UPLOAD, SFTP_DOWNLOAD, SFTP_DELETE,

            
            // FTP 操作
            FTP_UPLOAD, FTP_DOWNLOAD, FTP_DELETE,
            
            // Camunda 流程引擎
            CAMUNDA_SET_VARIABLE_PROCESS, CAMUNDA_GET_INSTANCE_PROCESS,
            CAMUNDA_INSTANCE_CONTR_PROCESS, CAMUNDA_GET_MODEL_INSTANCE_PROCESS,
            CAMUNDA_QUERY_HISTORIC_HIGH_LIGHT_PROCESS, CAMUNDA_CREATE_DEPLOYMENT_PROCESS,
            CAMUNDA_QUERY_DEPLOYMENT_PROCESS, CAMUNDA_GET_DEPLOYMENT_PROCESS,
            CAMUNDA_DEL_DEPLOYMENT_PROCESS, CAMUNDA_QUERY_INSTANCE_PROCESS,
            CAMUNDA_START_FLOW, CAMUNDA_QUERY_INSTANCE_INFO_PROCESS,
            CAMUNDA_DEL_INSTANCE_PROCESS, CAMUNDA_QUERY_TASK,
            CAMUNDA_QUERY_HISTORIC_TASK_PROCESS, CAMUNDA_USER_PROCESS,
            
            // Camunda 扩展
            CAMUNDA_QUERY_HISTORIC_ACTIVITY_INSTANCE_PROCESS, CAMUNDA_GET_PROCEESS_PROPERTIES_PROCESS,
            CAMUNDA_GET_DMN_PROCESS, CAMUNDA_QUERY_DMN_PROCESS,
            CAMUNDA_GROUP_PROCESS, CAMUNDA_UPDATE_USER_PROCESS,
            CAMUNDA_GET_TASK_PROPERTIES_PROCESS, CAMUNDA_QUERY_NODE_STATUS_PROCESS,
            CAMUNDA_QUERY_RETRIEVABLE_NODE_PROCESS, CAMUNDA_PROCINSTH_HNDLE_PROCESS,
            CAMUNDA_QUERY_RETURNABLE_NODE_PROCESS, CAMUNDA_DELETE_GROUP_PROCESS,
            CAMUNDA_SPECULATION_PROCESS, CAMUNDA_GET_INSTANCE_BY_PROCESS,
            CAMUNDA_COMPLETE_TASK,
            
            // 事务
            TRANSACTION, TRANSACTION_END,

            // 异常处理
            THROW);

    /**
     * componentType 反向索引（快速查找）
     * 注意：部分 NodeType 会映射到同一个 componentType（例如 FOR/WHILE/DO_WHILE 都映射到 loopProcess），
     * 因此采用“首个出现”作为规范化映射（确定性）。
     */
    private static final Map<String, NodeType> BY_COMPONENT_TYPE;
    
    static {
        // Filled in a static block rather than in the constructor, because an enum constructor may
        // not read the enum's own non-constant static fields. By the time this runs, every
        // constant exists and COMPONENT_TYPES is already built.
        BY_COMPONENT_TYPE = new HashMap<>();
        // values() yields constants in declaration order, which makes the first-wins rule below
        // deterministic: FOR is visited before WHILE and DO_WHILE.
        for (NodeType nt : NodeType.values()) {
            // putIfAbsent keeps the first constant for a repeated identifier, so loopProcess maps
            // to FOR. For example, WHILE.getComponentType() gives loopProcess, and
            // fromComponentType("loopProcess") then gives FOR, not WHILE. A new constant that
            // reuses an existing identifier can never be reached by lookup.
            BY_COMPONENT_TYPE.putIfAbsent(nt.componentType, nt);
        }
    }
    
    // ==================== 构造函数 ====================
    
    NodeType(String componentType, String chineseName) {
        // This value doubles as the key in BY_COMPONENT_TYPE, so it decides whether
        // fromComponentType can find this constant. Both fields are final and set once per
        // constant.
        this.componentType = componentType;
        // The label is stored only to be returned by getChineseName; there is no index on it and
        // no uniqueness check.
        this.chineseName = chineseName;
    }
    
    // ==================== Getter ====================
    
    public String getComponentType() {
        // Returns the identifier as declared. The three loop constants return the same string, so
        // code that compares identifiers cannot tell FOR, WHILE and DO_WHILE apart.
        return this.componentType;
    }
    
    /**
     * Labels are not unique: END and RETURN both read 结束, FOR, WHILE and DO_WHILE all read 循环, and
     * both SQL kinds share one label. A label therefore cannot identify a constant, and no lookup
     * by label exists.
     */
    public String getChineseName() { return this.chineseName; }
    
    // ==================== 工具方法 ====================
    
    /**
     * 判断是否为组件类节点
     */
    public boolean isComponentType() {
        // EnumSet membership is a bit test, so this is cheap. The answer comes only from the set,
        // so a newly added constant counts as structural until it is listed there. THROW and both
        // transaction constants are listed; RETRY, RETRY_END and the other control-flow and
        // end-marker kinds are not, so TRANSACTION_END is a component while LOOP_END is
        // structural.
        return COMPONENT_TYPES.contains(this);
    }

    
    /**
     * 根据 componentType 获取 NodeType
     * @param componentType 组件类型标识
     * @return 对应的 NodeType，未找到返回 null
     */
    public static NodeType fromComponentType(String componentType) {
        // Exact, case-sensitive match on the identifier. An unknown string returns null, and so
        // does null itself, since no key is null. For loopProcess the result is always FOR. The
        // map is only written during class initialisation, so calls here only read it.
        return BY_COMPONENT_TYPE.get(componentType);
    }
}
