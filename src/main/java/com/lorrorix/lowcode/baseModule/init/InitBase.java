/*
 * Startup hook; BaseModuleUtil calls init on each implementing bean after all singletons exist.
 */
package com.lorrorix.lowcode.baseModule.init;

/**
 * 启动时初始化（建表、加载内置模块），所有实现在应用就绪前执行
 */
public interface InitBase {

    void init();
}
