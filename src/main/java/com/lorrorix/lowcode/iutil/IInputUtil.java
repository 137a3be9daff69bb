package com.lorrorix.lowcode.iutil;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

/**
 * 步骤输入工具
 */
public interface IInputUtil {

    /**
     * 读取对象类型的配置项，按配置顺序返回，变量已替换；配置项不存在时返回空 Map
     */
    Map<String, Object> getHandleObject(ProcessContent content, String confKey) throws BizException;
}
