<#-- 组件节点通用表单：name + 步骤配置（stepConf）的每个字段 -->
<#include "_lib.ftl">
<#assign skip = ["label", "codeSnippet", "conditionExpr", "loopExpr", "switchSelector", "caseLabel", "catchInfo", "assignVarName", "fullClassName",
  "isEntryFlow", "entryHttpMethod", "entryUrl", "hasInputParams", "hasOutputParams", "inputParamsStr", "outputParamsStr",
  "cascadeRows", "joinRows", "updateParamsRows", "conditionRows", "conditionCtlValue"]>
[{"name": "name", "type": "input", "value": <@j label/>}<#list .data_model?keys as k><#if !skip?seq_contains(k)>, {"name": "${k?json_string}", "type": "json", "value": <@j .data_model[k]/>}</#if></#list>]
