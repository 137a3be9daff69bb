        ${confClassName} ${confVarName} = new ${confClassName}();
<#list setters as setter>
        ${confVarName}.${setter.method}(${setter.value});
</#list>
        Component<${returnTypeGeneric}> ${componentVarName} = componentService.get("${componentName}");
        ${componentVarName}.execute(${confVarName}, content);
