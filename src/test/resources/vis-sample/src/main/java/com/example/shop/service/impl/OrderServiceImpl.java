/*
 * Creates an order by chaining components on one ProcessContent. It checks userId, fills a default
 * amount when none is present, and runs three further jsProcess steps. It then inserts through
 * OrderDao, running a fallback step if the insert throws, and finally returns the order query's
 * result. The conditional, loop and try/catch all wrap component calls.
 */
package com.example.shop.service.impl;

import com.example.shop.dao.OrderDao;
import com.example.shop.service.OrderService;
import com.lorrorix.common.domain.flow.JsProcessComponentConf;
import com.lorrorix.common.domain.flow.ParamCheckComponentConf;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.visualization.process.Component;
import com.lorrorix.visualization.process.ComponentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    @Autowired
    private ComponentService componentService;

    @Autowired
    private OrderDao orderDao;

    /** 下单：校验参数、计算金额、写入订单 */
    @Override
    public Object createOrder(ProcessContent content) throws Exception {
        ParamCheckComponentConf checkConf = new ParamCheckComponentConf();
        checkConf.setParamsKey("userId");
        componentService.get("paramCheck").execute(checkConf, content);
        if (content.getValue("amount") == null) {
            JsProcessComponentConf defaultConf = new JsProcessComponentConf();
            // The script returns 1 and valueTo names "amount" as its target, so a request without
            // an amount continues with 1.
            defaultConf.setJsCode("return 1;");
            defaultConf.setValueTo("amount");
            Component<Object> js = componentService.get("jsProcess");
            js.execute(defaultConf, content);
        }
        // Each of the three passes builds a new conf with the same script text; the loop index is
        // not handed to the step.
        for (int i = 0; i < 3; i++) {
            JsProcessComponentConf logConf = new JsProcessComponentConf();
            logConf.setJsCode("return i;");
            componentService.get("jsProcess").execute(logConf, content);
        }
        // An exception from the insert is swallowed and a step returning 'failed' runs instead.
        // Its result is discarded, and the query below runs in both cases.
        try {
            orderDao.insertOrder(content);
        } catch (Exception e) {
            JsProcessComponentConf errorConf = new JsProcessComponentConf();
            errorConf.setJsCode("return 'failed';");
            componentService.get("jsProcess").execute(errorConf, content);
        }
        return orderDao.queryOrders(content);
    }
}
