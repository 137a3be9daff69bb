/*
 * Holds the key strings a Dubbo consumer step uses to read its step configuration: interface,
 * version, method, parameter types, arguments, protocol, tag and extra attachment entries.
 */
package com.lorrorix.dubbox.constant;

public class DubboConsumerConstant {
    public interface Conf {
        /** 接口版本 **/
        String VERSION = "version";
        /** 接口名 **/
        String INTERFACENAME = "interfaceName";
        /** 方法名 **/
        String METHOD = "method";
        /** 方法参数类型 **/
        String PARAMETERTYPES = "parameterTypes";
        /** 方法参数 **/
        String ARGS = "args";
        /** 流程标识 **/
        String TAG = "tag";
        /** 附加信息 **/
        String ADDITIONAL_INFORMATION = "additionalInformation";
        /** 协议 **/
        String PROTOCOL= "protocol";
    }
}
