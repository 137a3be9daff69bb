/*
 * At startup, creates each AI table that does not yet exist, then calls getAllBaseModule on the
 * shared utility once the table checks are done.
 */
package com.lorrorix.lowcode.ai.base.init;

import com.lorrorix.lowcode.baseModule.init.InitBase;
import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("initLowcodeAi")
public class InitLowcodeAi implements InitBase {

    @Resource
    private BaseModuleUtil baseModuleUtil;

    private static final String[] TABLES = new String[]{
            "lowcode_ai_models",
            "lowcode_ai_plan_template",
            "lowcode_ai_plan_version",
            "lowcode_ai_conversations",
            "lowcode_ai_messages",
            "lowcode_ai_ocr_config"
    };

    @Override
    public void init() {
        // Tables are checked one by one and only the missing ones are initialised, so running this
        // against an existing database leaves tables that are already present untouched.
        for (String table : TABLES) {
            if (!this.baseModuleUtil.isExistTable(table)) {
                this.baseModuleUtil.initBaseTable(table);
            }
        }
        this.baseModuleUtil.getAllBaseModule();
    }

}
