<#include "_lib.ftl">
[{"name": "dataHandle", "type": "textarea", "value": <@j codeSnippet/>}]
