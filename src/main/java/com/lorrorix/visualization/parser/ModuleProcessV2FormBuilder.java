/*
 * Fills a JSON form template with a module code, module name, project id, input parameter names
 * and return parameter names. The template is read from the classpath once, when the class
 * initializes, and every call works on that cached text. Any load failure is logged and leaves
 * "[]", which has no placeholders, so each build then returns "[]".
 */
package com.lorrorix.visualization.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleProcessV2FormBuilder {

    private static final Logger log = LoggerFactory.getLogger(ModuleProcessV2FormBuilder.class);
    private static final String TEMPLATE = loadTemplate();

    private static String loadTemplate() {
        try (InputStream is = ModuleProcessV2FormBuilder.class
                .getResourceAsStream("/moduleProcessV2-formConfig-template.json")) {
            if (is == null) {
                log.error("moduleProcessV2-formConfig-template.json not found on classpath");
                return "[]";
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are rejoined with \n, so the file's own line endings and any final newline
                // are not kept.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            log.error("Failed to load moduleProcessV2-formConfig-template.json", e);
            return "[]";
        }
    }

    public static String buildFormConfig(String moduleCode, String moduleName,
            String projectId, String params, String returnParams) {
        // String.replace swaps every literal occurrence of each placeholder, with no regex, and a
        // null argument becomes an empty string.
        return TEMPLATE
                .replace("${被调用的流程图moduleCode}", moduleCode != null ? moduleCode : "")
                .replace("${被调用的流程图名称}", moduleName != null ? moduleName : "")
                .replace("${项目id}", projectId != null ? projectId : "")
                .replace("${流程图所需的入参参数名}", params != null ? params : "")
                .replace("${流程图返回的参数名}", returnParams != null ? returnParams : "");
    }
}
