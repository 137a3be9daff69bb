<#include "_lib.ftl">
[{"name": "expressionControlled", "type": "controlled", "ctlValue": "input", "value": {"expression": <@j conditionExpr/>}},
 {"name": "expression", "type": "input", "value": <@j conditionExpr/>}]
