/*
 * Binds the properties under the oceanstor prefix into this bean and builds two things from them:
 * the OBS client and a small thread pool for thumbnail work. getParsedThumbnailWidths turns the
 * width setting into integers again on every call. obsClient copies the endpoint, path style, auth
 * type and negotiation flag into an ObsConfiguration, then creates the client with the access key
 * and secret key.
 */
package com.lorrorix.lowcode.config;

import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.util.StringUtil;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.AuthTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * oceanstor（华为OBS）配置：ObsClient、缩略图宽度、缩略图生成线程池
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "oceanstor")
public class OceanstorConfig {

    /** 服务地址，需带协议，如 https://obs.example.com */
    private String endpoint;

    private String accessKey;

    private String secretKey;

    /** 是否路径风格访问（桶名在路径中） */
    private boolean pathStyle = false;

    /** 鉴权类型：OBS、V2、V4 */
    private AuthTypeEnum authType = AuthTypeEnum.OBS;

    /** 是否自动协商鉴权类型 */
    private boolean authNegotiation = true;

    /** 缩略图宽度，逗号分隔，如 200,400 */
    private String thumbnailWidths;

    /**
     * 解析缩略图宽度配置
     * @return 缩略图宽度列表
     */
    public List<Integer> getParsedThumbnailWidths() {
        // A null or blank setting gives an empty list, never null.
        List<Integer> widths = new ArrayList<>();
        if (StringUtil.isBlank(thumbnailWidths)) {
            return widths;
        }
        // The text is split on StrSplit.D and blank pieces are skipped; each other piece is
        // trimmed before parsing, so pieces " 200" and "400" give [200, 400], while a non-numeric
        // piece throws NumberFormatException.
        for (String width : thumbnailWidths.split(StrSplit.D)) {
            if (StringUtil.isNotBlank(width)) {
                widths.add(Integer.parseInt(width.trim()));
            }
        }
        return widths;
    }

    @Bean
    public ObsClient obsClient() {
        ObsConfiguration configuration = new ObsConfiguration();
        configuration.setEndPoint(endpoint);
        configuration.setPathStyle(pathStyle);
        configuration.setAuthType(authType);
        configuration.setAuthTypeNegotiation(authNegotiation);
        return new ObsClient(accessKey, secretKey, configuration);
    }

    /**
     * 异步生成缩略图的线程池
     */
    @Bean("imageThumbnailExecutor")
    public Executor imageThumbnailExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Only the core size and the thread name prefix are set; every other setting keeps the
        // ThreadPoolTaskExecutor default, whose unbounded queue holds extra tasks instead of
        // starting more than two threads.
        executor.setCorePoolSize(2);
        executor.setThreadNamePrefix("image-thumbnail-");
        return executor;
    }
}
