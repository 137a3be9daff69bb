<#include "_lib.ftl">
[{"name": "expression", "type": "input", "value": <@j conditionExpr/>},
 {"name": "resultMsg", "type": "input", "value": <@j codeSnippet/>}]
