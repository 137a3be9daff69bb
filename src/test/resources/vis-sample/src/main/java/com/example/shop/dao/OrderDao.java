/*
 * Order persistence done only through components. Each method runs its component on the caller's
 * ProcessContent and returns the component's result: insertOrder uses lorrorixInsertProcess with
 * table t_order, and queryOrders uses lorrorixQueryProcess.
 */
package com.example.shop.dao;

import com.lorrorix.common.domain.db.InsertComponentConf;
import com.lorrorix.common.domain.db.QueryComponentConf;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.visualization.process.ComponentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OrderDao {

    @Autowired
    private ComponentService componentService;

    public Object insertOrder(ProcessContent content) throws Exception {
        InsertComponentConf conf = new InsertComponentConf();
        conf.setTable("t_order");
        return componentService.get("lorrorixInsertProcess").execute(conf, content);
    }

    public Object queryOrders(ProcessContent content) throws Exception {
        // No setter is called, so the query runs with the conf's defaults.
        QueryComponentConf conf = new QueryComponentConf();
        return componentService.get("lorrorixQueryProcess").execute(conf, content);
    }
}
