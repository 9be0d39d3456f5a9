/*
 * Supplies the RedisHandle bean from two templates: an object template whose keys and hash keys
 * are written as plain strings, and the string template. Ordering before Spring Boot's Redis
 * auto-configuration lets this bean claim the name redisTemplate first, so Boot's own template of
 * that name backs off.
 */
package com.ellerix.redis.config;

import com.ellerix.redis.handle.RedisHandle;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 自动配置{@link RedisHandle}
 *
 */
@AutoConfiguration(before = RedisAutoConfiguration.class)
public class RedisHandleAutoConfiguration {

    /**
     * 替代Spring Boot默认的redisTemplate：key使用String序列化，与{@link StringRedisTemplate}写入的key一致
     */
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Only keys and hash keys become strings, while values keep the template's default
        // serializer. That lets the string template read, expire or delete the same keys, as the
        // tests do.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        return redisTemplate;
    }

    @Bean
    public RedisHandle redisHandle(RedisTemplate<Object, Object> redisTemplate, StringRedisTemplate stringRedisTemplate) {
        return new RedisHandle(redisTemplate, stringRedisTemplate);
    }
}
