/*
 * Maps each node-type string code in the visualization flow data to an enum constant that carries
 * a 0/1 expected config value. fromCode turns a raw code into its constant. isPairedStart and
 * getPairedEnd then let a validator match the five block-opening types to their closing markers.
 * Each closing marker has both a hyphen spelling and a space spelling, and only the hyphen form is
 * returned as the pair.
 */
package com.lorrorix.visualization.validator;

/**
 * 节点类型码枚举。
 */
public enum NodeTypeCode {

    // ── 特殊节点 ──
    BEGIN("begin", 0),
    /**
     * END carries 1 while BEGIN carries 0, so the two boundary nodes do not share a config value.
     */
    END("end", 1),

    // ── 代码块风格 ──
    CODE_BLOCK("CodeVisualizationCodeBlock", 1),
    FUNCTION("CodeVisualizationFunction", 1),

    // ── 流程控制 ──
    TRY_CATCH("tryCatchProcess", 1),
    TRY_CATCH_END("tryCatchProcess-end", 0),
    /**
     * The space spelling parses to its own constant, and getPairedEnd never returns it. A code
     * like "tryCatchProcess end" therefore fails an equality check against getPairedEnd() even
     * though it closes the same block.
     */
    TRY_CATCH_END_SPACE("tryCatchProcess end", 0),
    LOOP("loopProcess", 1),
    LOOP_END("loopProcess-end", 0),
    LOOP_END_SPACE("loopProcess end", 0),
    /**
     * IF_PROCESS is the only paired start whose expected value is 0; its branch nodes IF_CONDITION
     * and ELSE_CONDITION carry 1.
     */
    IF_PROCESS("ifProcess", 0),
    IF_PROCESS_END("ifProcess-end", 0),
    IF_PROCESS_END_SPACE("ifProcess end", 0),
    IF_CONDITION("ifCondition", 1),
    ELSE_CONDITION("elseCondition", 1),
    SWITCH("switchCaseProcess", 1),
    SWITCH_END("switchCaseProcess-end", 0),
    SWITCH_END_SPACE("switchCaseProcess end", 0),
    CASE_CONDITION("caseCondition", 1),
    BREAK("breakProcess", 1),
    CONTINUE("continueProcess", 1),
    THROWS_EXCEPTION("throwsException", 1),

    // ── 快捷节点 ──
    IF_CONDITION_SHORTCUT("ifCondition-shortcut", 1),
    /**
     * Shortcut codes are separate constants with no pairing, so isPairedStart is false for them.
     */
    CASE_SHORTCUT("case-shortcut", 1),

    // ── 重试节点 ──
    RETRY("retryProcess", 1),
    /**
     * RETRY_END is the pair of RETRY; RETRY_END_SPACE below is the unpaired space spelling.
     */
    RETRY_END("retryProcess-end", 0),
    RETRY_END_SPACE("retryProcess end", 0),

    // ── 返回节点 ──
    RETURN("returnProcess", 1),

    // ── JS节点 ──
    JS_PROCESS("jsProcess", 1),

    // ── 日志节点 ──
    LOG_PROCESS("logProcess", 1),

    SET_DATA("setData", 1),

    // ── 模板处理节点 ──
    TEMPLATE_ENGINE_PROCESS("templateEngineProcess", 1),

    // ── 参数校验节点 ──
    PARAM_CHECK("paramCheck", 1),

    // ── 缓存操作节点 ──
    CACHE_RAM_PROCESS("cacheRamProcess", 1),

    // ── 模块调用节点 ──
    MODULE_PROCESS("moduleProcess", 1),
    MODULE_PROCESS_V2("moduleProcessV2", 1),
    RUN_METHOD_PROCESS("runMethodProcess", 1),

    // ── LORRORIX 数据库操作节点 ──
    LORRORIX_QUERY_PROCESS("lorrorixQueryProcess", 1),
    LORRORIX_QUERY_ONE_PROCESS("lorrorixQueryOneProcess", 1),
    LORRORIX_QUERY_PROCESS_FOR_TEPL("lorrorixQueryProcessForTepl", 1),
    LORRORIX_UPDATE_PROCESS("lorrorixUpdateProcess", 1),
    LORRORIX_INSERT_PROCESS("lorrorixInsertProcess", 1),
    LORRORIX_DELETE_PROCESS("lorrorixDeleteProcess", 1),
    LORRORIX_COUNT_PROCESS("lorrorixCountProcess", 1),
    LORRORIX_SQL_PROCESS("lorrorixSqlProcess", 1),

    // ── 数据分析节点 ──
    DATA_ANALYSIS_PROCESS("dataAnalysisProcess", 1),

    // ── HTTP 请求节点 ──
    HTTP_REQUEST_PROCESS("httpRequestProcess", 1),
    HTTP_REQUEST_PROCESS1("httpRequestProcess1", 1),

    // ── REST 节点 ──
    REST_PROCESS("restProcess", 1),

    // ── RPC 节点 ──
    DUBBO_CONSUMER("dubboConsumer", 1),
    DUBBOX_CONSUMER("dubboxConsumer", 1),

    // ── WebService 节点 ──
    WEB_SERVICE_CLIENT("webServiceClient", 1),

    // ── WebSocket 节点 ──
    WEBSOCKET_CLIENT("websocketClient", 1),

    // ── 文件节点 ──
    COS_LOCAL_FILE_UPLOAD("cosLocalFileUpload", 1),
    FILE_READ_PROCESS("fileReadProcess", 1),
    LOCAL_FILE_UPLOAD("localFileUpload", 1),
    FILE_DOWNLOAD("fileDownload", 1),
    COS_FILE_DELETE("cosFileDelete", 1),
    LOCAL_FILE_DELETE("localFileDelete", 1),
    UN_ZIP("unZip", 1),

    // ── FDFS 文件节点 ──
    FDFS_UPLOAD("fdfsUpload", 1),

    FILE_UPLOAD("fileUpload", 1),
    COS_FILE_UPLOAD("cosFileUpload", 1),

    // ── OSS 文件节点 ──
    OSS_FILE_DELETE("ossFileDelete", 1),

    // ── SFTP 文件节点 ──
    SFTP_UPLOAD("sftpUpload", 1),
    SFTP_DOWNLOAD("sftpDownload", 1),
    SFTP_DELETE("sftpDelete", 1),

    // ── Excel / FTP 节点 ──
    EXCEL_READ("excelRead", 1),
    FTP_UPLOAD("ftpUpload", 1),
    EXCEL_WRITE("excelWrite", 1),
    FTP_DOWNLOAD("ftpDownload", 1),
    EXCEL_WRITE_TEMPLATE("excelWriteTemplate", 1),
    FTP_DELETE("ftpDelete", 1),

    // ── 文件转换节点 ──
    FILE_TO_PDF_PROCESS("fileToPdfProcess", 1),

    // ── Word 节点 ──
    WORD_WRITE_TEMPLATE("wordWriteTemplate", 1),

    // ── MINIO 文件节点 ──
    MINIO_FILE_PROCESS("minioFileProcess", 1),

    // ── OSS 文件节点 ──
    OSS_FILE_PROCESS("ossFileProcess", 1),

    // ── OCEANSTOR 文件节点 ──
    OCEANSTOR_FILE_PROCESS("oceanstorFileProcess", 1),

    // ── COS 文件下载 ──
    COS_FILE_DOWNLOAD("cosFileDownload", 1),

    // ── Camunda 节点 ──
    CAMUNDA_SET_VARIABLE_PROCESS("camundaSetVariableProcess", 1),
    CAMUNDA_GET_INSTANCE_PROCESS("camundaGetInstanceProcess", 1),
    CAMUNDA_INSTANCE_CONTR_PROCESS("camundaInstanceContrProcess", 1),
    CAMUNDA_GET_MODEL_INSTANCE_PROCESS("camundaGetModelInstanceProcess", 1),
    CAMUNDA_QUERY_HISTORIC_HIGH_LIGHT_PROCESS("camundaQueryHistoricHighLightProcess", 1),
    CAMUNDA_CREATE_DEPLOYMENT_PROCESS("camundaCreateDeploymentProcess", 1),
    CAMUNDA_QUERY_DEPLOYMENT_PROCESS("camundaQueryDeploymentProcess", 1),
    CAMUNDA_GET_DEPLOYMENT_PROCESS("camundaGetDeploymentProcess", 1),
    CAMUNDA_DEL_DEPLOYMENT_PROCESS("camundaDelDeploymentProcess", 1),
    CAMUNDA_QUERY_INSTANCE_PROCESS("camundaQueryInstanceProcess", 1),
    CAMUNDA_START_FLOW("camundaStartFlow", 1),
    CAMUNDA_QUERY_INSTANCE_INFO_PROCESS("camundaQueryInstanceInfoProcess", 1),
    CAMUNDA_DEL_INSTANCE_PROCESS("camundaDelInstanceProcess", 1),
    CAMUNDA_QUERY_TASK("camundaQueryTask", 1),
    CAMUNDA_QUERY_HISTORIC_TASK_PROCESS("camundaQueryHistoricTaskProcess", 1),
    CAMUNDA_USER_PROCESS("camundaUserProcess", 1),
    CAMUNDA_QUERY_HISTORIC_ACTIVITY_INSTANCE_PROCESS("camundaQueryHistoricActivityInstanceProcess", 1),
    CAMUNDA_GET_PROCEESS_PROPERTIES_PROCESS("camundaGetProceessPropertiesProcess", 1),
    CAMUNDA_GET_DMN_PROCESS("camundaGetDmnProcess", 1),
    CAMUNDA_QUERY_DMN_PROCESS("camundaQueryDmnProcess", 1),
    CAMUNDA_GROUP_PROCESS("camundaGroupProcess", 1),
    CAMUNDA_UPDATE_USER_PROCESS("camundaUpdateUserProcess", 1),
    CAMUNDA_GET_TASK_PROPERTIES_PROCESS("camundaGetTaskPropertiesProcess", 1),
    CAMUNDA_QUERY_NODE_STATUS_PROCESS("camundaQueryNodeStatusProcess", 1),
    CAMUNDA_QUERY_RETRIEVABLE_NODE_PROCESS("camundaQueryRetrievableNodeProcess", 1),
    CAMUNDA_PROCINSTH_HNDLE_PROCESS("camundaProcinsthHndleProcess", 1),
    CAMUNDA_QUERY_RETURNABLE_NODE_PROCESS("camundaQueryReturnableNodeProcess", 1),
    CAMUNDA_DELETE_GROUP_PROCESS("camundaDeleteGroupProcess", 1),
    CAMUNDA_SPECULATION_PROCESS("camundaSpeculationProcess", 1),
    CAMUNDA_GET_INSTANCE_BY_PROCESS("camundaGetInstanceByProcess", 1),
    CAMUNDA_COMPLETE_TASK("camundaCompleteTask", 1),

    /**
     * The lone semicolon ends the constant list. New constants go above it, and the trailing comma
     * after the last one is legal Java.
     */
    ;

    /**
     * Exact string matched by fromCode, case included.
     */
    private final String code;
    /**
     * Only 0 and 1 are used. 0 belongs to BEGIN, IF_PROCESS and the ten closing markers (five
     * hyphen, five space); every other constant has 1.
     */
    private final int expectedNeedConfig;

    NodeTypeCode(String code, int expectedNeedConfig) {
        this.code = code;
        this.expectedNeedConfig = expectedNeedConfig;
    }

    public String getCode() {
        return code;
    }

    public int getExpectedNeedConfig() {
        return expectedNeedConfig;
    }

    /**
     * Scans values() on every call, which clones the constant array and compares codes in order,
     * returning the first exact match. Null input and unknown codes both give null rather than
     * throwing, so callers must null-check. For example, "LoopProcess" gives null because the
     * match is case-sensitive, while "loopProcess end" gives LOOP_END_SPACE.
     */
    public static NodeTypeCode fromCode(String code) {
        if (code == null) return null;
        for (NodeTypeCode t : values()) {
            if (t.code.equals(code)) return t;
        }
        return null;
    }

    /** 是否为开始类节点（有配对结束节点） */
    public boolean isPairedStart() {
        // These five are exactly the constants for which getPairedEnd returns non-null; a new
        // block type must be added to both methods to stay consistent.
        return this == TRY_CATCH || this == LOOP || this == IF_PROCESS
                || this == SWITCH || this == RETRY;
    }

    /** 获取配对的结束节点（仅 isPairedStart 返回 true 时非 null） */
    public NodeTypeCode getPairedEnd() {
        // For example, LOOP returns LOOP_END ("loopProcess-end"). Closing markers, BEGIN/END and
        // every other non-start fall to default and return null.
        switch (this) {
            case TRY_CATCH: return TRY_CATCH_END;
            case LOOP:      return LOOP_END;
            case IF_PROCESS: return IF_PROCESS_END;
            case SWITCH:    return SWITCH_END;
            case RETRY:     return RETRY_END;
            default:        return null;
        }
    }
}
