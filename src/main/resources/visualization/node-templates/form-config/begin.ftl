<#include "_lib.ftl">
[{"name": "requestMode", "type": "input", "value": <@j entryHttpMethod/>},
 {"name": "url", "type": "input", "value": <@j entryUrl/>},
 {"name": "inputParams", "type": "input", "value": <@j inputParamsStr/>},
 {"name": "outputParams", "type": "input", "value": <@j outputParamsStr/>}]
