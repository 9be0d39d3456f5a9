/*
 * Integration tests for RedisHandle against a live Redis. Each test uses a random key, removed
 * after every test, and a loader that counts its calls. The tests check that the first call loads
 * the value and stores it with an expiry in milliseconds. Later calls must return the stored value
 * without loading again, even when given a loader that would return something else. Null results
 * and empty maps are stored as a marker rather than skipped.
 */
package com.ellerix.redis.handle;

import com.ellerix.redis.example.ExampleApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class RedisHandleTest {

    @Autowired
    private RedisHandle redisHandle;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * JUnit makes a fresh instance for each test method, so each test gets its own random key and
     * stale entries from other runs do not interfere.
     */
    private final String key = "test:" + UUID.randomUUID();

    private final AtomicInteger loads = new AtomicInteger();

    @AfterEach
    void deleteKey() {
        stringRedisTemplate.delete(key);
    }

    private <T> Supplier<T> loader(T value) {
        return () -> {
            loads.incrementAndGet();
            return value;
        };
    }

    private void assertLoadedOnceWithTtl() {
        assertEquals(1, loads.get());
        // Reads the remaining lifetime in milliseconds. Every test passes 60,000, so a value above
        // zero and at most 60,000 shows an expiry was set.
        long ttl = stringRedisTemplate.getExpire(key, TimeUnit.MILLISECONDS);
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
    }

    @Test
    void cacheObjectLoadsOnce() {
        assertEquals(42, redisHandle.cacheObject(key, Integer.class, loader(42), 60_000));
        assertEquals(42, redisHandle.cacheObject(key, Integer.class, loader(7), 60_000));
        assertLoadedOnceWithTtl();
    }

    @Test
    void cacheListLoadsOnce() {
        assertEquals(List.of("a", "b"), redisHandle.cacheList(key, String.class, loader(List.of("a", "b")), 60_000));
        assertEquals(List.of("a", "b"), redisHandle.cacheList(key, String.class, loader(List.of("c")), 60_000));
        assertLoadedOnceWithTtl();
    }

    @Test
    void nullIsCachedAsNone() {
        assertNull(redisHandle.cacheObject(key, Integer.class, loader(null), 60_000));
        // The null marker is a plain string readable through the string template. The next call
        // returns null without calling the loader that would give 7.
        assertEquals("$NONE$", stringRedisTemplate.opsForValue().get(key));
        assertNull(redisHandle.cacheObject(key, Integer.class, loader(7), 60_000));
        assertLoadedOnceWithTtl();
    }

    @Test
    void cacheObjectMapLoadsOnce() {
        Map<String, Integer> map = Map.of("one", 1, "two", 2);
        assertEquals(map, redisHandle.cacheObjectMap(key, Integer.class, loader(map), 60_000));
        // Reading one field of the cached map does not call the loader, here an empty map, because
        // the key already exists.
        assertEquals(2, redisHandle.getObjectFromMap(key, "two", Integer.class, loader(Map.of()), 60_000));
        assertEquals(map, redisHandle.cacheObjectMap(key, Integer.class, loader(Map.of()), 60_000));
        assertLoadedOnceWithTtl();
    }

    @Test
    void emptyMapIsCachedAsNone() {
        assertEquals(Map.of(), redisHandle.cacheObjectMap(key, Integer.class, loader(Map.of()), 60_000));
        // An empty map is stored as a hash whose single field and value are both the marker, and
        // it reads back as an empty map.
        assertEquals(Map.of("$NONE$", "$NONE$"), stringRedisTemplate.opsForHash().entries(key));
        assertEquals(Map.of(), redisHandle.cacheObjectMap(key, Integer.class, loader(Map.of("one", 1)), 60_000));
        assertLoadedOnceWithTtl();
    }

    @Test
    void deleteRemovesWrittenKey() {
        redisHandle.cacheObject(key, Integer.class, loader(42), 60_000);
        assertTrue(redisHandle.delete(key));
        assertFalse(stringRedisTemplate.hasKey(key));
        assertFalse(redisHandle.delete(key));
    }
}
