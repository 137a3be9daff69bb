/*
 * Builds the MinioClient bean from the endpoint and the two credentials; none of the three
 * placeholders has a default value, so each key must be configured.
 */
package com.lorrorix.lowcode.config;

import io.minio.MinioClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * minio客户端配置（minio.endpoint、minio.access-key、minio.secret-key）
 */
@Configuration
public class MinioConfig {
	@Value("${minio.endpoint}")
	private String endpoint;

	@Value("${minio.access-key}")
	private String accessKey;

	@Value("${minio.secret-key}")
	private String secretKey;

	@Bean
	public MinioClient minioClient() {
		return MinioClient.builder().endpoint(endpoint).credentials(accessKey, secretKey).build();
	}
}
