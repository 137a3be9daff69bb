[{"name": "switchOrLoopBreak", "type": "controlled", "ctlValue": "loop", "value": {}}]
