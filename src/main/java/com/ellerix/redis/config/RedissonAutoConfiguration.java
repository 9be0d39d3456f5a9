/*
 * Builds the Redisson client after Spring Boot's Redis auto-configuration. It reuses Boot's host,
 * port, password and database for a single-server connection. The lock helper and then the lock
 * aspect are layered on top, each built from the bean before it. The client is shut down when the
 * context closes.
 */
package com.ellerix.redis.config;

import com.ellerix.redis.lock.RedisLockAspect;
import com.ellerix.redis.lock.RedissonDistributedLock;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;

/**
 * 自动配置{@link RedissonClient}、{@link RedissonDistributedLock}及{@link RedisLockAspect}
 *
 */
@AutoConfiguration(after = RedisAutoConfiguration.class)
public class RedissonAutoConfiguration {

    /**
     * 按spring.data.redis连接单机Redis，并由所有{@link RedissonAutoConfigurationCustomizer}调整配置
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(RedisProperties redisProperties, ObjectProvider<RedissonAutoConfigurationCustomizer> customizers) {
        Config config = new Config();
        config.useSingleServer()
                .setAddress("redis://" + redisProperties.getHost() + ":" + redisProperties.getPort())
                .setPassword(redisProperties.getPassword())
                .setDatabase(redisProperties.getDatabase());
        // Customizers run in their declared order after the connection settings are set, so any of
        // them can override those settings. With none registered, the config is used as built. The
        // example's customizer sets threads to 4, which the lock test checks.
        customizers.orderedStream().forEach(customizer -> customizer.customize(config));
        return Redisson.create(config);
    }

    @Bean
    public RedissonDistributedLock redissonDistributedLock(RedissonClient redissonClient) {
        return new RedissonDistributedLock(redissonClient);
    }

    @Bean
    public RedisLockAspect redisLockAspect(RedissonDistributedLock redissonDistributedLock) {
        return new RedisLockAspect(redissonDistributedLock);
    }
}
