<#include "_lib.ftl">
[{"name": "switchKey", "type": "input", "value": <@j switchSelector/>}]
