/*
 * Builds the xxl-job executor bean by copying the xxl.job.* properties onto an
 * XxlJobSpringExecutor, one setter per injected field.
 */
package com.lorrorix.xxljob.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job 执行器：注册 @XxlJob 方法（如 modularityJobHandler），在 xxl.job.executor.port 上接收调度中心的触发
 */
@Configuration
public class XxlJobConfig {

  /**
   * Empty defaults for admin addresses, token, address and ip hand "" to the executor when those
   * properties are absent.
   */
  @Value("${xxl.job.admin.addresses:}")
  private String adminAddresses;

  @Value("${xxl.job.accessToken:}")
  private String accessToken;

  /**
   * No default: a missing xxl.job.executor.appname stops the context from starting, as does a
   * missing logpath below.
   */
  @Value("${xxl.job.executor.appname}")
  private String appname;

  @Value("${xxl.job.executor.address:}")
  private String address;

  @Value("${xxl.job.executor.ip:}")
  private String ip;

  /**
   * Defaults of 9999 for the port and 30 for log retention days apply when the properties are
   * unset.
   */
  @Value("${xxl.job.executor.port:9999}")
  private int port;

  @Value("${xxl.job.executor.logpath}")
  private String logPath;

  @Value("${xxl.job.executor.logretentiondays:30}")
  private int logRetentionDays;

  @Bean
  public XxlJobSpringExecutor xxlJobExecutor() {
    XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
    executor.setAdminAddresses(adminAddresses);
    executor.setAccessToken(accessToken);
    executor.setAppname(appname);
    executor.setAddress(address);
    executor.setIp(ip);
    executor.setPort(port);
    executor.setLogPath(logPath);
    executor.setLogRetentionDays(logRetentionDays);
    return executor;
  }
}
