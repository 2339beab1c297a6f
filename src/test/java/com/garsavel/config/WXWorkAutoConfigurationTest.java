/*
 * Starts the auto-configuration in ApplicationContextRunner contexts. It checks the registered
 * beans, the binding of comma-separated lists, backing off when the application has its own
 * RestTemplate, and startup failure without a corp id.
 */
package com.garsavel.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsavel.properties.WXWorkProperties;
import com.garsavel.service.EhcacheService;
import com.garsavel.service.WXWorkService;
import com.garsavel.service.impl.WXWorkServiceImplTest;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * @description 自动配置启动测试.
 */
class WXWorkAutoConfigurationTest {

    @Test
    void startGivesTheBeansWithBoundLists() {
        WXWorkServiceImplTest.RUNNER.run(context -> {
            assertThat(context).hasSingleBean(EhcacheService.class).hasSingleBean(WXWorkService.class).hasSingleBean(RestTemplate.class);
            WXWorkProperties properties = context.getBean(WXWorkProperties.class);
            // The comma-separated wxwork.app values in the shared runner bind position by
            // position, so index 1 pairs agent id 1000003 with secret s1.
            assertEquals(Arrays.asList(1000002, 1000003), properties.getApp().getAgentId());
            assertEquals(Arrays.asList("s0", "s1"), properties.getApp().getSecrect());
            assertEquals("sa", properties.getAddrBook().getSecrect());
            // Only one key is configured, so only callback index 0 has a key.
            assertEquals(1, properties.getCallback().getEncodingAesKey().size());
        });
    }

    @Test
    void applicationRestTemplateIsUsed() {
        RestTemplate own = new RestTemplate();
        // The application's own bean must be the one returned, because ConditionalOnMissingBean
        // skips the auto-configured one.
        WXWorkServiceImplTest.RUNNER.withBean(RestTemplate.class, () -> own)
                .run(context -> assertSame(own, context.getBean(RestTemplate.class)));
    }

    @Test
    void startWithoutCorpIdFails() {
        // No wxwork properties are set at all, so startup fails and the root cause carries the
        // missing-parameter message.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(WXWorkAutoConfiguration.class))
                .run(context -> assertTrue(NestedExceptionUtils.getMostSpecificCause(context.getStartupFailure())
                        .getMessage().startsWith("wxwork 初始化异常：缺少重要参数")));
    }
}
