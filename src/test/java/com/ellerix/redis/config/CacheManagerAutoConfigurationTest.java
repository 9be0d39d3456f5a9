/*
 * Checks that a cached method body runs once per argument. It also checks that the greetings entry
 * in Redis carries an expiry within the configured window.
 */
package com.ellerix.redis.config;

import com.ellerix.redis.example.ExampleApplication;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class CacheManagerAutoConfigurationTest {

    @Autowired
    private ExampleApplication.Greeter greeter;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void configuredCacheKeepsEntriesForItsSeconds() {
        String name = UUID.randomUUID().toString();
        int calls = greeter.calls();
        assertEquals("greetings, " + name, greeter.greeting(name));
        assertEquals("greetings, " + name, greeter.greeting(name));
        assertEquals(calls + 1, greeter.calls());
        // The entry key is the cache name, two colons, then the argument. The expiry is read
        // before the key is deleted, and 30 seconds is the upper bound the test expects from the
        // greetings cache setting.
        long ttl = stringRedisTemplate.getExpire("greetings::" + name);
        stringRedisTemplate.delete("greetings::" + name);
        assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);
    }
}
