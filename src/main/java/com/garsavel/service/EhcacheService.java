package com.garsavel.service;

import org.ehcache.Cache;

/**
 * @description Ehcache服务接口.
 */
public interface EhcacheService {

    /**
     * description: 删除别名缓存下所有键值对
     *
     * @param alias 别名
     * @return boolean 删除是否成功
     */
    boolean deleteCache(String alias);

    /**
     * description: 设置别名缓存且自动使用初始或已保存的配置
     *
     * @param alias 别名
     * @param key   键
     * @param value 值
     * @return org.ehcache.Cache<String, String>
     */
    Cache<String, String> setStringCache(String alias, String key, String value);

    /**
     * description: 设置别名缓存且自定义过期时间
     *
     * @param alias 别名
     * @param key   键
     * @param value 值
     * @param ttl   缓存存活时间
     * @return org.ehcache.Cache<String, String>
     */
    Cache<String, String> setStringCache(String alias, String key, String value, Long ttl);

    /**
     * description: 获取别名缓存容器
     *
     * @param alias 别名
     * @return org.ehcache.Cache<String, String>
     */
    Cache<String, String> getStringCache(String alias);

    /**
     * description: 获取别名、键对应值
     *
     * @param alias 别名
     * @param key   键
     * @return java.lang.String
     */
    String getStringCache(String alias, String key);

}
