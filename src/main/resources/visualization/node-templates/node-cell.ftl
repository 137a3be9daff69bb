{
  "id": "${id}",
  "shape": "${shape}",
  "size": {"width": ${width}, "height": ${height}},
  "position": {"x": 0, "y": 0},
  "data": {"varient": "${varient}", "version": "${(version!"")?json_string}", "isRhombus": ${isRhombus?c}, "isRectangle": ${isRectangle?c}},
  "attrs": {
    "body": {"fill": "${fill}", "stroke": "${stroke}", "rx": <#if rxString??>"${rxString}"<#else>${rx}</#if>, "ry": <#if ryString??>"${ryString}"<#else>${ry}</#if>},
    "text": {<#if textFill??>"fill": "${textFill}", </#if>"textWrap": {"text": "${textContent?json_string}", "code": "${code?json_string}"}}
  },
  "ports": {"items": [
    {"id": "${topPortId}", "group": "top"},
    {"id": "${rightPortId}", "group": "right"},
    {"id": "${bottomPortId}", "group": "bottom"},
    {"id": "${leftPortId}", "group": "left"}
  ]},
  "originName": "${originName?json_string}",
  "nodeOriginName": <#if nodeOriginNameJson?has_content>${nodeOriginNameJson}<#else>""</#if>,
  "needConfig": ${needConfig},
  "formConfig": ${formConfigJson}
}
