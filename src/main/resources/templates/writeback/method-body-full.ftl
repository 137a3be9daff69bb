    public ${returnType} ${methodName}(ProcessContent content) throws Exception {
<#list stepBlocks as block>
${block}<#rt>
</#list>
        return (${returnType}) content.getResponse();
    }
