package com.ellerix.redis.example;

import com.ellerix.redis.handle.RedisHandle;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：依赖本starter，调用每项功能一次并打印结果
 *
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RedisHandle redisHandle = context.getBean(RedisHandle.class);
            System.out.println("cacheObject: " + redisHandle.cacheObject("example:object", Integer.class, () -> 42, 60_000));
            System.out.println("cacheList: " + redisHandle.cacheList("example:list", String.class, () -> List.of("a", "b"), 60_000));
            System.out.println("cacheObjectMap: " + redisHandle.cacheObjectMap("example:map", Integer.class, () -> Map.of("one", 1, "two", 2), 60_000));
            System.out.println("getObjectFromMap: " + redisHandle.getObjectFromMap("example:map", "two", Integer.class, null, 60_000));
            System.out.println("delete: " + redisHandle.delete("example:object"));
        }
    }
}
