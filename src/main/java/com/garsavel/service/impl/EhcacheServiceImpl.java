/*
 * Keeps string values in named Ehcache caches, one cache per alias, sized and timed from the given
 * properties. The constructor fills in default sizes and TTL, then builds the heap and off-heap
 * pool (plus a persistent disk tier when a directory is set), a manager builder and a default
 * expiry. The manager itself is built only on the first write. Each write goes through
 * setStringCachePublic, which probes the alias with getStringCachePublic and creates the cache
 * when it is absent. The manager is a static field, so all instances share whatever caches it
 * holds.
 */
package com.garsavel.service.impl;

import com.garsavel.properties.EhcacheProperties;
import com.garsavel.service.EhcacheService;
import com.garsavel.util.StringUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Ehcache服务实现.
 */
public class EhcacheServiceImpl implements EhcacheService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheServiceImpl.class);

    private final EhcacheProperties ehcacheProperties;

    private ResourcePoolsBuilder resourcePoolsBuilder;

    private CacheManagerBuilder<? extends CacheManager> cacheManagerBuilder;

    private ExpiryPolicy<Object, Object> expiryPolicy;

    /**
     * Static and null until the first write; until then reads and deletes throw a
     * NullPointerException, which each method catches and turns into NULL, null or false.
     */
    private static CacheManager cacheManager;

    /**
     * @description 缓存中的null标记值.
     */
    private static final String NULL = "NULL";

    /**
     * @description 构造函数实例化.
     */
    public EhcacheServiceImpl(EhcacheProperties ehcacheProperties) {
        this.ehcacheProperties = ehcacheProperties;
        // init must run here because setStringCachePublic reads every pool, builder and expiry
        // field it sets; it also rewrites diskDir on the given properties object.
        this.init();
    }

    /**
     * @description 初始化资源池、缓存管理器和过期策略.
     */
    public void init() {
        // 初始化缓存默认属性
        initEhcacheProperties();
        // 配置资源池（支持堆、堆外和磁盘）
        resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder()
            .heap(ehcacheProperties.getHeap(), EntryUnit.ENTRIES)
            .offheap(ehcacheProperties.getOffheap(), MemoryUnit.MB);
        // 配置缓存管理器
        cacheManagerBuilder = CacheManagerBuilder.newCacheManagerBuilder();
        String diskDir = ehcacheProperties.getDiskDir();
        // 设置磁盘持久存储目录
        if (StringUtils.isNotBlank(diskDir)) {
            // The disk tier is persistent (third argument true), and its size defaults to 500 MB
            // in initEhcacheProperties.
            resourcePoolsBuilder = resourcePoolsBuilder.disk(ehcacheProperties.getDisk(), MemoryUnit.MB, true);
            boolean isRelativePath = false;
            // A leading dot marks a path relative to user.dir. For example, "./cache" becomes
            // "/cache", then user.dir + "/cache"; "../cache" and ".cache" keep their dots.
            if (diskDir.startsWith(".")) {
                diskDir = diskDir.replaceFirst("^\\.(?=[/\\\\])", "");
                isRelativePath = true;
            }
            // Separators are made to match the host OS and a leading separator is forced, so a
            // path without a leading dot is rooted: on Linux "cache" becomes "/cache" and is not
            // joined to user.dir.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                diskDir = diskDir.replace("/", "\\");
                if (!diskDir.startsWith("\\")) diskDir = "\\" + diskDir;
            } else {
                diskDir = diskDir.replace("\\", "/");
                if (!diskDir.startsWith("/")) diskDir = "/" + diskDir;
            }
            ehcacheProperties.setDiskDir(isRelativePath ? System.getProperty("user.dir") + diskDir : diskDir);
            // Persistence is set on a fresh builder, which replaces the plain builder created
            // above.
            cacheManagerBuilder = CacheManagerBuilder.newCacheManagerBuilder().with(CacheManagerBuilder.persistence(ehcacheProperties.getDiskDir()));
        }
        // 缓存过期策略
        expiryPolicy = ehcacheProperties.getTtl() == 0 ?
            ExpiryPolicyBuilder.noExpiration() :
            ExpiryPolicyBuilder.timeToLiveExpiration(Duration.of(ehcacheProperties.getTtl(), ChronoUnit.SECONDS));
        LOGGER.trace(ehcacheProperties.toString());
    }

    /**
     * @description 初始化缓存默认属性.
     */
    private void initEhcacheProperties() {
        // Defaults are 1000 heap entries and 100 MB off-heap; disk size gets a default only when a
        // disk directory is set, since init adds the disk tier only then.
        if (ehcacheProperties.getHeap() == null) ehcacheProperties.setHeap(1000L);
        if (ehcacheProperties.getOffheap() == null) ehcacheProperties.setOffheap(100L);
        if (StringUtils.isNotBlank(ehcacheProperties.getDiskDir()) && ehcacheProperties.getDisk() == null) {
            ehcacheProperties.setDisk(500L);
        }
        // A null or negative TTL becomes 7200 seconds (two hours); 0 is kept and later means no
        // expiration, both in init and in setStringCachePublic.
        if (ehcacheProperties.getTtl() == null || ehcacheProperties.getTtl() < 0) ehcacheProperties.setTtl(7200L);
    }

    /**
     * description: deleteCache
     *
     * @param alias 别名
     * @return boolean 删除是否成功
     */
    @Override
    public boolean deleteCache(String alias) {
        try {
            // Removes the whole alias cache, not single keys; a later write to the same alias
            // recreates it with that write's TTL. Before any write the manager is null, so this
            // returns false.
            cacheManager.removeCache(alias);
            LOGGER.trace("删除 alias 缓存中的 key-value 成功：alias = {}", alias);
            return true;
        } catch (Exception e) {
            LOGGER.error("删除 alias 缓存中的 key-value 失败：alias = {}", alias);
        }
        return false;
    }

    /**
     * description: 设置别名缓存且自动使用初始或已保存的配置
     *
     * @param alias 别名
     * @param key   键
     * @param value 值
     * @return org.ehcache.Cache<String, String>
     */
    @Override
    public Cache<String, String> setStringCache(String alias, String key, String value) {
        // A null TTL makes setStringCachePublic fall back to the default expiry built in init.
        return setStringCachePublic(alias, key, value, null);
    }

    /**
     * description: 设置别名缓存且自定义过期
     *
     * @param alias 别名
     * @param key   键
     * @param value 值
     * @param ttl   缓存存活时间
     * @return org.ehcache.Cache<String, String>
     */
    @Override
    public Cache<String, String> setStringCache(String alias, String key, String value, Long ttl) {
        return setStringCachePublic(alias, key, value, ttl);
    }

    /**
     * description: setStringCache
     *
     * @param alias 别名
     * @param key   键
     * @param value 值
     * @param ttl   缓存存活时间
     * @return org.ehcache.Cache<String, String>
     */
    private Cache<String, String> setStringCachePublic(String alias, String key, String value, Long ttl) {
        // NULL is returned when the manager is missing or the alias is unknown. A missing key in
        // an existing alias yields null instead, so the alias is not created again.
        String stringCache = getStringCachePublic(alias, key);
        // 别名缓存不存在时，按过期策略新建缓存
        if (stringCache != null && stringCache.equals(NULL)) {
            // Null TTL uses expiryPolicy, 0 disables expiry, and any other value is seconds, so 60
            // gives a 60-second time to live. The TTL applies only when the alias is created; for
            // an existing alias the ttl argument affects nothing but the log line.
            CacheConfiguration<String, String> cacheConfiguration = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class, resourcePoolsBuilder)
                .withExpiry(ttl == null ? expiryPolicy : (ttl == 0 ? ExpiryPolicyBuilder.noExpiration() : ExpiryPolicyBuilder.timeToLiveExpiration(Duration.of(ttl, ChronoUnit.SECONDS))))
                .build();
            // 缓存管理器只构建一次，新别名加入其中，已有别名不受影响
            if (cacheManager == null) cacheManager = cacheManagerBuilder.build(true);
            // build(true) also initializes the manager, so createCache can run on the very first
            // write.
            cacheManager.createCache(alias, cacheConfiguration);
        }
        // The cache is looked up again so that the new-alias and existing-alias paths share one
        // put; put replaces any earlier value for the key.
        Cache<String, String> cache = cacheManager.getCache(alias, String.class, String.class);
        cache.put(key, value);
        // When no TTL is passed, the logged value is the configured default TTL, not the alias's
        // actual expiry.
        LOGGER.trace("设置字符串缓存成功：alias = {} and key = {} and value = {} and ttl = {}", alias, key, value, ttl == null ? ehcacheProperties.getTtl() : ttl);
        return cache;
    }

    /**
     * description: getStringCache
     *
     * @param alias 别名
     * @param key   键
     * @return java.lang.String
     */
    private String getStringCachePublic(String alias, String key) {
        Cache<String, String> cache;
        try {
            // Catching the NullPointerException from a missing manager lets the first write reach
            // the creation branch.
            cache = cacheManager.getCache(alias, String.class, String.class);
        } catch (Exception e) {
            return NULL;
        }
        // For a known alias this returns the stored value, or null if the key is absent or
        // expired; for an unknown alias getCache returns null, which is mapped to NULL.
        if (cache != null) return cache.get(key);
        return NULL;
    }

    /**
     * description: 获取别名缓存容器
     *
     * @param alias 别名
     * @return org.ehcache.Cache<String, String>
     */
    @Override
    public Cache<String, String> getStringCache(String alias) {
        Cache<String, String> cache;
        try {
            // Null is returned both when no manager exists yet (warn log) and when the alias is
            // unknown, since getCache then yields null and only a trace is logged.
            cache = cacheManager.getCache(alias, String.class, String.class);
        } catch (Exception e) {
            LOGGER.warn("获取字符串缓存失败：alias = {}", alias);
            return null;
        }
        LOGGER.trace("获取字符串缓存成功：alias = {} and cache = {}", alias, cache);
        return cache;
    }

    /**
     * description: 获取别名、键对应值
     *
     * @param alias 别名
     * @param key   键
     * @return java.lang.String
     */
    @Override
    public String getStringCache(String alias, String key) {
        Cache<String, String> cache;
        try {
             cache = cacheManager.getCache(alias, String.class, String.class);
        } catch (Exception e) {
            LOGGER.warn("获取字符串缓存失败：alias = {} and key = {}", alias, key);
            return null;
        }
        // A null value here means the key is absent or expired in an existing alias; the error log
        // below marks an unknown alias instead.
        if (cache != null) {
            String value = cache.get(key);
            LOGGER.trace("获取字符串缓存成功：alias = {} and key = {} and value = {}", alias, key, value);
            return value;
        }
        LOGGER.error("获取字符串缓存失败：alias = {} and key = {}", alias, key);
        return null;
    }

}
