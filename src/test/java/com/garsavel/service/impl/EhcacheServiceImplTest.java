/*
 * Exercises the string cache through the auto-configured EhcacheService. It covers values kept per
 * alias, deleting and recreating an alias, a TTL passed when a value is set, and files written to
 * the disk tier.
 */
package com.garsavel.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsavel.service.EhcacheService;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * @description 字符串缓存测试；本类独占一个 JVM，静态缓存管理器由这里带磁盘层的配置构建.
 */
class EhcacheServiceImplTest {

    /**
     * The timestamp gives each run its own disk directory, so files left by an earlier run cannot
     * satisfy the disk check.
     */
    private static final String DISK_DIR = "target/ehcache-" + System.currentTimeMillis();

    private static final ApplicationContextRunner RUNNER = WXWorkServiceImplTest.RUNNER
            .withPropertyValues("ehcache.disk-dir=./" + DISK_DIR);

    @Test
    void aliasesKeepTheirValuesAndADeletedAliasCanBeSetAgain() {
        RUNNER.run(context -> {
            EhcacheService cache = context.getBean(EhcacheService.class);
            // The aliases are deleted first because the cache manager outlives each context and
            // may still hold values from other tests.
            cache.deleteCache("a");
            cache.deleteCache("b");
            cache.setStringCache("a", "k1", "v1");
            cache.setStringCache("b", "k2", "v2");
            cache.setStringCache("a", "k3", "v3");
            assertEquals("v1", cache.getStringCache("a", "k1"));
            assertEquals("v3", cache.getStringCache("a", "k3"));
            assertEquals("v2", cache.getStringCache("b").get("k2"));
            // Deleting an existing alias returns true. Afterwards both the single-key read and the
            // whole-alias read give null, and setting a value into the alias recreates it.
            assertTrue(cache.deleteCache("a"));
            assertNull(cache.getStringCache("a", "k1"));
            assertNull(cache.getStringCache("a"));
            cache.setStringCache("a", "k4", "v4");
            assertEquals("v4", cache.getStringCache("a", "k4"));
            assertEquals("v2", cache.getStringCache("b", "k2"));
            // The test expects the disk tier's files in a file subdirectory of DISK_DIR.
            String[] diskFiles = new File(DISK_DIR, "file").list();
            assertTrue(diskFiles != null && diskFiles.length > 0);
        });
    }

    @Test
    void ownTtlExpires() {
        RUNNER.run(context -> {
            EhcacheService cache = context.getBean(EhcacheService.class);
            cache.deleteCache("ttl");
            // A 1-second TTL; sleeping 1500 ms leaves half a second of margin before the read must
            // miss.
            cache.setStringCache("ttl", "k", "v", 1L);
            assertEquals("v", cache.getStringCache("ttl", "k"));
            Thread.sleep(1500);
            assertNull(cache.getStringCache("ttl", "k"));
        });
    }
}
