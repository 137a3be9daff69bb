<#include "_lib.ftl">
[{"name": "forCirculation", "type": "controlled", "ctlValue": "for", "value": {"ctlValue": "for", "for": <@j loopExpr/>},
  "ctlOptions": [{"optName": "for", "optConfig": [{"name": "for", "type": "input", "value": <@j loopExpr/>}]}]}]
