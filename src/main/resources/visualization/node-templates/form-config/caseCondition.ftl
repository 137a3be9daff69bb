<#include "_lib.ftl">
[{"name": "expression", "type": "input", "value": <@j caseLabel/>}]
