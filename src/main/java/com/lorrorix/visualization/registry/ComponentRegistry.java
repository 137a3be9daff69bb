/*
 * Holds three static lookup tables keyed by component code: the configuration class of codes with
 * a typed conf, the category of every registered code, and the codes whose result is a list. The
 * static initializer fills them once when the class loads and nothing writes them afterwards, so
 * the public methods only read. Each lookup falls back for unregistered codes: JSONObject for the
 * conf class, OTHER for the category and MAP for the return type. parse turns a component's JSON
 * configuration into its registered conf class, or hands back the JSON when the code has none or
 * conversion fails. Codes are the process-style names that ComponentServiceImpl.toProcessName
 * produces, such as "lorrorixQueryProcess" or "transactionProcess-end".
 */
package com.lorrorix.visualization.registry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.db.AnalysisComponentConf;
import com.lorrorix.common.domain.db.CountComponentConf;
import com.lorrorix.common.domain.db.DeleteComponentConf;
import com.lorrorix.common.domain.db.InsertComponentConf;
import com.lorrorix.common.domain.db.QueryComponentConf;
import com.lorrorix.common.domain.db.QueryOneComponentConf;
import com.lorrorix.common.domain.db.SqlComponentConf;
import com.lorrorix.common.domain.db.UpdateComponentConf;
import com.lorrorix.common.domain.flow.JsProcessComponentConf;
import com.lorrorix.common.domain.flow.ParamCheckComponentConf;
import com.lorrorix.common.domain.flow.ThrowsExceptionComponentConf;
import com.lorrorix.common.domain.flow.TransactionComponentConf;
import com.lorrorix.common.domain.flow.TryCatchComponentConf;
import com.lorrorix.visualization.process.ComponentReturnType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Final with a private constructor, so it is used only through its static methods.
 */
public final class ComponentRegistry {

    /**
     * Only codes passed to register appear here, and each of them is also in CODE_TO_CATEGORY, so
     * this key set is a subset of that one.
     */
    private static final Map<String, Class<?>> CODE_TO_CONF = new HashMap<>();
    /**
     * The full set of registered codes, and the basis for isKnown and allCodes.
     */
    private static final Map<String, ComponentCategory> CODE_TO_CATEGORY = new HashMap<>();
    /**
     * Holds only LIST entries; a code missing here is reported as MAP by getReturnType.
     */
    private static final Map<String, ComponentReturnType> CODE_TO_RETURN_TYPE = new HashMap<>();

    static {
        // ===== 数据库组件 =====
        register("lorrorixQueryProcess", QueryComponentConf.class, ComponentCategory.DATABASE);
        // Shares QueryComponentConf with lorrorixQueryProcess, so both parse the same JSON into
        // the same class, and both are registered below as returning lists.
        register("lorrorixQueryProcessForTepl", QueryComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixQueryOneProcess", QueryOneComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixUpdateProcess", UpdateComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixCountProcess", CountComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixInsertProcess", InsertComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixDeleteProcess", DeleteComponentConf.class, ComponentCategory.DATABASE);
        register("lorrorixSqlProcess", SqlComponentConf.class, ComponentCategory.DATABASE);
        register("dataAnalysisProcess", AnalysisComponentConf.class, ComponentCategory.DATABASE);

        // ===== Camunda 组件 =====
        registerCategory("camundaSetVariableProcess", ComponentCategory.CAMUNDA);
        // Camunda codes are registered by category only, so getConfClass gives JSONObject for them
        // and parse returns their JSON unchanged.
        registerCategory("camundaGetInstanceProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaInstanceContrProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetModelInstanceProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryHistoricHighLightProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaCreateDeploymentProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryDeploymentProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetDeploymentProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaDelDeploymentProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryInstanceProcess", ComponentCategory.CAMUNDA);
        // Codes need not end in "Process"; toProcessName leaves such a name unchanged, so it is
        // looked up exactly as written here.
        registerCategory("camundaStartFlow", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryInstanceInfoProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaDelInstanceProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryTask", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryHistoricTaskProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaUserProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryHistoricActivityInstanceProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetProceessPropertiesProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetDmnProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryDmnProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGroupProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaUpdateUserProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetTaskPropertiesProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryNodeStatusProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryRetrievableNodeProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaProcinsthHndleProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaQueryReturnableNodeProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaDeleteGroupProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaSpeculationProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaGetInstanceByProcess", ComponentCategory.CAMUNDA);
        registerCategory("camundaCompleteTask", ComponentCategory.CAMUNDA);

        // ===== HTTP 组件 =====
        registerCategory("httpRequestProcess", ComponentCategory.HTTP);
        // Each code is its own key, so "httpRequestProcess1" is a separate entry with no link to
        // httpRequestProcess.
        registerCategory("httpRequestProcess1", ComponentCategory.HTTP);
        registerCategory("restProcess", ComponentCategory.HTTP);
        registerCategory("dubboConsumer", ComponentCategory.HTTP);
        registerCategory("dubboxConsumer", ComponentCategory.HTTP);
        registerCategory("webServiceClient", ComponentCategory.HTTP);
        registerCategory("websocketClient", ComponentCategory.HTTP);

        // ===== 文件组件 =====
        registerCategory("cosLocalFileUpload", ComponentCategory.FILE);
        registerCategory("fileReadProcess", ComponentCategory.FILE);
        registerCategory("localFileUpload", ComponentCategory.FILE);
        registerCategory("fileDownload", ComponentCategory.FILE);
        registerCategory("cosFileDelete", ComponentCategory.FILE);
        registerCategory("localFileDelete", ComponentCategory.FILE);
        registerCategory("unZip", ComponentCategory.FILE);
        registerCategory("fdfsUpload", ComponentCategory.FILE);
        registerCategory("fileUpload", ComponentCategory.FILE);
        registerCategory("cosFileUpload", ComponentCategory.FILE);
        registerCategory("ossFileDelete", ComponentCategory.FILE);
        registerCategory("sftpUpload", ComponentCategory.FILE);
        registerCategory("sftpDownload", ComponentCategory.FILE);
        registerCategory("sftpDelete", ComponentCategory.FILE);
        registerCategory("excelRead", ComponentCategory.FILE);
        registerCategory("ftpUpload", ComponentCategory.FILE);
        registerCategory("excelWrite", ComponentCategory.FILE);
        registerCategory("ftpDownload", ComponentCategory.FILE);
        registerCategory("excelWriteTemplate", ComponentCategory.FILE);
        registerCategory("ftpDelete", ComponentCategory.FILE);
        registerCategory("fileToPdfProcess", ComponentCategory.FILE);
        registerCategory("wordWriteTemplate", ComponentCategory.FILE);
        registerCategory("minioFileProcess", ComponentCategory.FILE);
        registerCategory("ossFileProcess", ComponentCategory.FILE);
        registerCategory("oceanstorFileProcess", ComponentCategory.FILE);
        registerCategory("cosFileDownload", ComponentCategory.FILE);

        // ===== 数据处理 =====
        register("jsProcess", JsProcessComponentConf.class, ComponentCategory.DATA_PROCESS);
        // In this group only jsProcess has a typed conf; templateEngineProcess and setData keep
        // their configuration as plain JSON.
        registerCategory("templateEngineProcess", ComponentCategory.DATA_PROCESS);
        registerCategory("setData", ComponentCategory.DATA_PROCESS);

        // ===== 流程控制 =====
        registerCategory("ifProcess", ComponentCategory.CONTROL_FLOW);
        // Codes containing a space, such as "ifProcess end", pass through toProcessName unchanged,
        // so the caller must supply exactly this text.
        registerCategory("ifProcess end", ComponentCategory.CONTROL_FLOW);
        registerCategory("ifCondition", ComponentCategory.CONTROL_FLOW);
        registerCategory("ifCondition shortcut", ComponentCategory.CONTROL_FLOW);
        registerCategory("elseCondition", ComponentCategory.CONTROL_FLOW);
        registerCategory("switchCaseProcess", ComponentCategory.CONTROL_FLOW);
        registerCategory("switchCaseProcess end", ComponentCategory.CONTROL_FLOW);
        registerCategory("caseCondition", ComponentCategory.CONTROL_FLOW);
        registerCategory("case shortcut", ComponentCategory.CONTROL_FLOW);
        registerCategory("loopProcess", ComponentCategory.CONTROL_FLOW);
        registerCategory("loopProcess end", ComponentCategory.CONTROL_FLOW);
        registerCategory("breakProcess", ComponentCategory.CONTROL_FLOW);
        registerCategory("continueProcess", ComponentCategory.CONTROL_FLOW);
        // tryCatchProcess gets a typed conf while its end marker on the next line is category
        // only, so parsing the end marker yields plain JSON.
        register("tryCatchProcess", TryCatchComponentConf.class, ComponentCategory.CONTROL_FLOW);
        registerCategory("tryCatchProcess end", ComponentCategory.CONTROL_FLOW);
        registerCategory("retryProcess", ComponentCategory.CONTROL_FLOW);
        registerCategory("retryProcess end", ComponentCategory.CONTROL_FLOW);

        // ===== 功能模块 =====
        registerCategory("moduleProcess", ComponentCategory.MODULE);
        registerCategory("moduleProcessV2", ComponentCategory.MODULE);
        registerCategory("runMethodProcess", ComponentCategory.MODULE);

        // ===== 可视化组件 =====
        registerCategory("CodeVisualizationCodeBlock", ComponentCategory.VISUALIZATION);
        registerCategory("CodeVisualizationFunction", ComponentCategory.VISUALIZATION);

        // ===== 缓存/日志 =====
        registerCategory("logProcess", ComponentCategory.CACHE_LOG);
        registerCategory("cacheRamProcess", ComponentCategory.CACHE_LOG);

        // ===== 其他 =====
        register("paramCheck", ParamCheckComponentConf.class, ComponentCategory.OTHER);
        register("throwsException", ThrowsExceptionComponentConf.class, ComponentCategory.OTHER);
        // "end" and "returnProcess" are category only, while paramCheck, throwsException and
        // transactionProcess in this group have typed confs.
        registerCategory("end", ComponentCategory.OTHER);
        registerCategory("returnProcess", ComponentCategory.OTHER);
        register("transactionProcess", TransactionComponentConf.class, ComponentCategory.OTHER);
        // Matches what toProcessName builds from "transactionComponentEnd": the suffix
        // ComponentEnd is replaced by Process-end.
        registerCategory("transactionProcess-end", ComponentCategory.OTHER);

        // ===== 返回值泛型标识 =====
        // 未在此注册的组件默认为 MAP，以下为返回 List 类型的组件
        registerReturnType("lorrorixQueryProcess", ComponentReturnType.LIST);
        // Each of the twelve codes given a LIST return type here is also registered with a
        // category above, so all of them count as known.
        registerReturnType("lorrorixQueryProcessForTepl", ComponentReturnType.LIST);
        registerReturnType("camundaQueryInstanceProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryDeploymentProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryTask", ComponentReturnType.LIST);
        registerReturnType("camundaQueryHistoricTaskProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryHistoricActivityInstanceProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryDmnProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryHistoricHighLightProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryNodeStatusProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryRetrievableNodeProcess", ComponentReturnType.LIST);
        registerReturnType("camundaQueryReturnableNodeProcess", ComponentReturnType.LIST);
    }

    /**
     * Writes both maps, so every typed code is also known; registering the same code again would
     * replace both entries.
     */
    private static void register(String code, Class<?> clazz, ComponentCategory cat) {
        CODE_TO_CONF.put(code, clazz);
        CODE_TO_CATEGORY.put(code, cat);
    }

    /**
     * Leaves CODE_TO_CONF untouched, which is why getConfClass falls back to JSONObject for these
     * codes.
     */
    private static void registerCategory(String code, ComponentCategory cat) {
        CODE_TO_CATEGORY.put(code, cat);
    }

    /**
     * Only LIST is ever registered; MAP needs no entry because it is the default.
     */
    private static void registerReturnType(String code, ComponentReturnType returnType) {
        CODE_TO_RETURN_TYPE.put(code, returnType);
    }

    public static Class<?> getConfClass(String code) {
        // "paramCheck" gives ParamCheckComponentConf.class, while "setData" and unregistered codes
        // give JSONObject.class.
        return CODE_TO_CONF.getOrDefault(code, JSONObject.class);
    }

    public static ComponentCategory getCategory(String code) {
        // Unregistered codes also come back as OTHER, so isKnown is needed to tell them apart from
        // codes registered under OTHER such as "end".
        return CODE_TO_CATEGORY.getOrDefault(code, ComponentCategory.OTHER);
    }

    public static boolean isKnown(String code) {
        // True for every code passed to register or registerCategory, since both write the
        // category map.
        return CODE_TO_CATEGORY.containsKey(code);
    }

    public static Set<String> allCodes() {
        // A read-only view backed by the static map, which is no longer written once class loading
        // has finished.
        return Collections.unmodifiableSet(CODE_TO_CATEGORY.keySet());
    }

    /**
     * 获取组件返回值泛型标识
     *
     * @param code 组件编码
     * @return 泛型标识，未注册默认返回 MAP
     */
    public static ComponentReturnType getReturnType(String code) {
        // "camundaQueryTask" gives LIST, while "camundaGetDmnProcess" and unregistered codes give
        // MAP.
        return CODE_TO_RETURN_TYPE.getOrDefault(code, ComponentReturnType.MAP);
    }

    public static Object parse(String code, JSONObject json) {
        // Codes without a typed conf, including unregistered ones, get the same JSONObject
        // instance back.
        Class<?> clazz = CODE_TO_CONF.get(code);
        if (clazz == null) {
            return json;
        }
        try {
            // Converts by serializing the JSON to text and parsing that text into the registered
            // class with fastjson's usual field binding.
            return JSON.parseObject(json.toJSONString(), clazz);
        } catch (Exception e) {
            // On any conversion failure the original JSONObject is returned, so a caller receives
            // either a conf instance or a JSONObject and has to check which.
            return json;
        }
    }

    public static Object parse(String code, String jsonStr) {
        // A null string is treated as an empty object: parse("jsProcess", null) converts {} into a
        // JsProcessComponentConf, or returns that empty JSONObject if conversion fails.
        JSONObject json = jsonStr != null ? JSONObject.parseObject(jsonStr) : new JSONObject();
        return parse(code, json);
    }

    /**
     * Blocks instantiation of this static-only holder.
     */
    private ComponentRegistry() {}
}
