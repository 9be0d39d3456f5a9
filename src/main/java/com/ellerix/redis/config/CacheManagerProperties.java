/*
 * Holds cache settings bound under the ice.cache-manager prefix as a list of entries, each pairing
 * a key prefix with a lifetime in seconds.
 */
package com.ellerix.redis.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * Redis缓存配置信息实体
 */
@ConfigurationProperties(prefix = "ice.cache-manager")
public class CacheManagerProperties {

    /**
     * Stays null until entries are bound, because no default list is created.
     */
    private List<CacheConfig> configs;

    public void setConfigs(List<CacheConfig> configs) {
        this.configs = configs;
    }

    public List<CacheConfig> getConfigs() {
        return configs;
    }

    /**
     * 默认缓存配置
     */
    public static class CacheConfig {
        /**
         * key前缀
         */
        private String key;
        /**
         * 缓存时间，单位：秒
         */
        private long second = 60L;

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * The value is stored as given; an entry whose second is never set keeps the 60-second
         * default.
         */
        public void setSecond(long second) {
            this.second = second;
        }

        public String getKey() {
            return key;
        }

        public long getSecond() {
            return second;
        }

    }
}
