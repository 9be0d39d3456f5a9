/*
 * Test application that depends on the starter and exercises each feature once from main. It
 * covers the object, list and map caching helpers, key deletion, a programmatic lock, an annotated
 * lock, a cached method and a Redisson customizer. The Greeter bean counts how often its method
 * bodies run, which lets tests tell a real call from a cache hit or a refused lock. Caching is
 * switched on here, so the greetings cache goes through the Redis cache manager.
 */
package com.ellerix.redis.example;

import com.ellerix.redis.config.RedissonAutoConfigurationCustomizer;
import com.ellerix.redis.handle.RedisHandle;
import com.ellerix.redis.lock.RedissonDistributedLock;
import com.ellerix.redis.lock.anno.RedisLock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.RedissonClient;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：依赖本starter，调用每项功能一次并打印结果
 *
 */
@SpringBootApplication
@EnableCaching
public class ExampleApplication {

    /**
     * 调整Redisson配置：4个线程
     */
    @Bean
    public RedissonAutoConfigurationCustomizer threadsCustomizer() {
        // Runs after the connection settings are applied. The tests assert that the resulting
        // client reports 4 threads.
        return config -> config.setThreads(4);
    }

    @Bean
    public Greeter greeter() {
        return new Greeter();
    }

    /**
     * 示例服务，记录方法体执行次数
     */
    public static class Greeter {

        /**
         * Both methods share this counter, so callers compare the count before and after a call
         * rather than reading absolute values.
         */
        private final AtomicInteger calls = new AtomicInteger();

        /**
         * Without a lockKey, the lock is named after the class and method. The call fails rather
         * than runs if the lock stays held past the short wait.
         */
        @RedisLock(lockWaitTime = 1)
        public String greet(String name) {
            calls.incrementAndGet();
            return "hello " + name;
        }

        /**
         * 缓存于greetings，过期时间见ice.cache-manager.configs
         */
        @Cacheable("greetings")
        public String greeting(String name) {
            calls.incrementAndGet();
            return "greetings, " + name;
        }

        public int calls() {
            return calls.get();
        }
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RedisHandle redisHandle = context.getBean(RedisHandle.class);
            System.out.println("cacheObject: " + redisHandle.cacheObject("example:object", Integer.class, () -> 42, 60_000));
            System.out.println("cacheList: " + redisHandle.cacheList("example:list", String.class, () -> List.of("a", "b"), 60_000));
            System.out.println("cacheObjectMap: " + redisHandle.cacheObjectMap("example:map", Integer.class, () -> Map.of("one", 1, "two", 2), 60_000));
            System.out.println("getObjectFromMap: " + redisHandle.getObjectFromMap("example:map", "two", Integer.class, null, 60_000));
            System.out.println("delete: " + redisHandle.delete("example:object"));
            RedissonDistributedLock lock = context.getBean(RedissonDistributedLock.class);
            System.out.println("locked: " + lock.locked(() -> "ran under example:lock", "example:lock", 1, 10));
            Greeter greeter = context.getBean(Greeter.class);
            System.out.println("@RedisLock: " + greeter.greet("redis"));
            int calls = greeter.calls();
            // Concatenation evaluates left to right, so both calls finish before the count is
            // read. The printed difference is 1 when the second call is a cache hit.
            System.out.println("@Cacheable: " + greeter.greeting("redis") + " / " + greeter.greeting("redis")
                    + ", body ran " + (greeter.calls() - calls) + " time(s)");
            System.out.println("customizer: threads = " + context.getBean(RedissonClient.class).getConfig().getThreads());
        }
    }
}
