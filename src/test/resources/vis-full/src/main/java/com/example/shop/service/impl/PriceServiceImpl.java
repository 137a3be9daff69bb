/*
 * Quotes a price by running paramCheck, then jsProcess only when the content holds no amount, then
 * lorrorixInsertProcess. Each step gets a fresh, unconfigured conf, and the same ProcessContent
 * instance is passed to every step. The content's response is returned.
 */
package com.example.shop.service.impl;

import com.lorrorix.common.domain.db.InsertComponentConf;
import com.lorrorix.common.domain.flow.JsProcessComponentConf;
import com.lorrorix.common.domain.flow.ParamCheckComponentConf;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.visualization.process.ComponentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PriceServiceImpl {

    @Autowired
    private ComponentService componentService;

    /** 报价：只由组件调用组成（PARADIGM_FULL） */
    public Object quote(ProcessContent content) throws Exception {
        componentService.get("paramCheck").execute(new ParamCheckComponentConf(), content);
        if (content.getValue("amount") == null) {
            componentService.get("jsProcess").execute(new JsProcessComponentConf(), content);
        }
        componentService.get("lorrorixInsertProcess").execute(new InsertComponentConf(), content);
        return content.getResponse();
    }
}
