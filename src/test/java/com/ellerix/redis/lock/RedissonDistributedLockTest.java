/*
 * Integration tests for the distributed lock. They cover running a block under a lock, failing
 * fast while another thread holds the lock (with either a fallback value or an exception), and the
 * annotation-driven lock on Greeter. Locks held elsewhere are force-unlocked in finally blocks, so
 * a failed assertion does not leave them held for their 30-second lease.
 */
package com.ellerix.redis.lock;

import com.ellerix.redis.example.ExampleApplication;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

@SpringBootTest(classes = ExampleApplication.class)
class RedissonDistributedLockTest {

    @Autowired
    private RedissonDistributedLock redissonDistributedLock;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private ExampleApplication.Greeter greeter;

    private final String key = "test:lock:" + UUID.randomUUID();

    /**
     * 由另一线程持有锁
     */
    private RLock lockElsewhere(String lockKey) {
        RLock rLock = redissonClient.getLock(lockKey);
        // Locking on a pool thread and joining makes a thread other than the test thread own the
        // lock, so Redisson treats it as a different holder. The 30-second lease frees the lock if
        // cleanup never runs.
        CompletableFuture.runAsync(() -> rLock.lock(30, TimeUnit.SECONDS)).join();
        return rLock;
    }

    @Test
    void lockedRunsBlockUnderLock() {
        assertEquals("done", redissonDistributedLock.locked(() -> {
            assertTrue(redissonDistributedLock.getLock(key).isHeldByCurrentThread());
            return "done";
        }, key, 1, 10));
        assertFalse(redissonDistributedLock.getLock(key).isLocked());
    }

    @Test
    void lockedFailsWhileHeldElsewhere() {
        RLock held = lockElsewhere(key);
        try {
            // A wait of 0 fails at once. The form with a fallback returns the fallback's value,
            // the form without one throws, and fail proves the block never ran.
            assertEquals("failed", redissonDistributedLock.locked(() -> fail("block ran"), key, 0, 10, () -> "failed"));
            assertThrows(RedissonLockException.class, () -> redissonDistributedLock.locked(() -> fail("block ran"), key, 0, 10));
        } finally {
            held.forceUnlock();
        }
    }

    @Test
    void redisLockLocksOnClassAndMethodName() {
        assertEquals("hello a", greeter.greet("a"));
        RLock held = lockElsewhere(ExampleApplication.Greeter.class.getName() + ".greet");
        try {
            int calls = greeter.calls();
            assertThrows(RedissonLockException.class, () -> greeter.greet("b"));
            // The unchanged count shows that the method body was skipped, not only that the call
            // threw.
            assertEquals(calls, greeter.calls());
        } finally {
            held.forceUnlock();
        }
    }

    @Test
    void customizerAdjustsConfig() {
        assertEquals(4, redissonClient.getConfig().getThreads());
    }
}
