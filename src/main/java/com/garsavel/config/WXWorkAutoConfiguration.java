/*
 * Registers the cache service, an HTTP client and the WeChat Work service as beans, and binds the
 * ehcache and wxwork properties they are built from. With proxyBeanMethods off, beans reach each
 * other only as method parameters, so Spring injects the single instances rather than re-running
 * factory methods.
 */
package com.garsavel.config;

import com.garsavel.properties.EhcacheProperties;
import com.garsavel.properties.WXWorkProperties;
import com.garsavel.service.EhcacheService;
import com.garsavel.service.WXWorkService;
import com.garsavel.service.impl.EhcacheServiceImpl;
import com.garsavel.service.impl.WXWorkServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * @description 企业微信与 Ehcache 自动配置.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({WXWorkProperties.class, EhcacheProperties.class})
public class WXWorkAutoConfiguration {

    @Bean
    public EhcacheService ehcacheService(EhcacheProperties ehcacheProperties) {
        return new EhcacheServiceImpl(ehcacheProperties);
    }

    /**
     * @description 应用已有 RestTemplate 时使用应用的.
     */
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public WXWorkService wxWorkService(EhcacheService ehcacheService, RestTemplate restTemplate, WXWorkProperties wxWorkProperties) {
        // The service gets the same RestTemplate the context exposes, which lets tests bind a mock
        // server to it.
        return new WXWorkServiceImpl(ehcacheService, restTemplate, wxWorkProperties);
    }
}
