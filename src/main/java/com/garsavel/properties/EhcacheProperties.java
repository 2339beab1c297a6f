package com.garsavel.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description Ehcache配置属性（前缀 ehcache），未配置的值由 EhcacheServiceImpl 填入默认值.
 */
@Data
@ConfigurationProperties(prefix = "ehcache")
public class EhcacheProperties {

    /**
     * @description 堆内缓存条目数.
     */
    private Long heap;

    /**
     * @description 堆外缓存大小（MB）.
     */
    private Long offheap;

    /**
     * @description 磁盘缓存大小（MB）.
     */
    private Long disk;

    /**
     * @description 缓存存活时间（秒），0 为永不过期.
     */
    private Long ttl;

    /**
     * @description 磁盘持久存储目录，不填则不使用磁盘.
     */
    private String diskDir;
}
