/*
 * Registers a Redis-backed cache manager, unless the application already defines a cache manager,
 * and does so before Spring Boot's cache auto-configuration runs. Each cache listed in the bound
 * properties becomes a default Redis cache configuration with its own time-to-live in seconds.
 * Caches not listed fall back to the builder's defaults.
 */
package com.ellerix.redis.config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * 自动配置Redis缓存管理器，按{@link CacheManagerProperties}设置各缓存的过期时间
 *
 */
@AutoConfiguration(before = CacheAutoConfiguration.class)
@EnableConfigurationProperties(CacheManagerProperties.class)
public class CacheManagerAutoConfiguration {

    /**
     * ice.cache-manager.configs中的缓存按其second过期，其余缓存使用默认配置
     */
    @Bean
    @ConditionalOnMissingBean(CacheManager.class)
    public RedisCacheManager cacheManager(RedisConnectionFactory redisConnectionFactory, CacheManagerProperties cacheManagerProperties) {
        Map<String, RedisCacheConfiguration> cacheConfigurations = new HashMap<>();
        // A null list is treated as empty, so the manager still builds with no per-cache expiries.
        // A duplicate key keeps the later entry's seconds: greetings 30 then greetings 60 gives
        // 60.
        for (CacheManagerProperties.CacheConfig cacheConfig : ListUtils.emptyIfNull(cacheManagerProperties.getConfigs())) {
            cacheConfigurations.put(cacheConfig.getKey(),
                    RedisCacheConfiguration.defaultCacheConfig().entryTtl(Duration.ofSeconds(cacheConfig.getSecond())));
        }
        return RedisCacheManager.builder(redisConnectionFactory).withInitialCacheConfigurations(cacheConfigurations).build();
    }
}
