/*
 * Runs a supplied block while holding a Redisson lock on a given key. Every locked overload ends
 * in doLocked, filling in the default 5-second wait, the default 10-second lease or a null
 * fallback where the caller leaves them out. doLocked waits up to the wait time for the lock. If
 * the wait times out, it returns the fallback's result or, with no fallback, throws
 * RedissonLockException. On success it runs the block and releases the lock in finally.
 */
package com.ellerix.redis.lock;

import cn.hutool.core.date.DateUtil;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用{@link RedissonClient}实现分布式锁
 *
 */
public class RedissonDistributedLock {

    private static final Logger log = LoggerFactory.getLogger(RedissonDistributedLock.class);

    private RedissonClient redissonClient;

    /**
     * 默认锁等待时间：5s
     */
    private int defaultLockWaitTime = 5;

    /**
     * 默认锁生存时间：10s
     */
    private int defaultLockLeaseTime = 10;

    public RedissonClient getRedisson() {
        return redissonClient;
    }

    public RedissonDistributedLock(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public RLock getLock(String key) {
        return getRedisson().getLock(key);
    }

    /**
     * With no fallback, a timed-out wait throws instead of returning.
     */
    public <T> T locked(Supplier<T> codeBlock, String lockKey) throws Exception {
        return locked(codeBlock, lockKey, defaultLockWaitTime, defaultLockLeaseTime);
    }

    public <T> T locked(Supplier<T> codeBlock, String lockKey, int lockWaitTimeSeconds, int lockLeaseTimeSeconds) {
        return locked(codeBlock, lockKey, lockWaitTimeSeconds, lockLeaseTimeSeconds, null);
    }

    public <T> T locked(Supplier<T> codeBlock, String lockKey, Supplier<T> lockFailedSupplier) {
        return doLocked(codeBlock, lockKey, defaultLockWaitTime, defaultLockLeaseTime, lockFailedSupplier);
    }

    public <T> T locked(Supplier<T> codeBlock, String lockKey, int lockWaitTimeSeconds, int lockLeaseTimeSeconds, Supplier<T> lockFailedSupplier) {
        return doLocked(codeBlock, lockKey, lockWaitTimeSeconds, lockLeaseTimeSeconds, lockFailedSupplier);
    }

    /**
     * Lets the checked InterruptedException from tryLock escape without being declared.
     */
    @SneakyThrows
    public <T> T doLocked(Supplier<T> codeBlock, String lockKey, int lockWaitTimeSeconds, int lockLeaseTimeSeconds, Supplier<T> lockFailedSupplier) {
        // negative times fall back to the defaults
        lockWaitTimeSeconds = (lockWaitTimeSeconds < 0) ? defaultLockWaitTime : lockWaitTimeSeconds;
        // Zero is kept, so a wait of 0 gives a single immediate attempt, while a lease of -1
        // becomes 10.
        lockLeaseTimeSeconds = (lockLeaseTimeSeconds < 0) ? defaultLockLeaseTime : lockLeaseTimeSeconds;
        RLock rLock = getLock(lockKey);
        // Starts false so that if tryLock itself throws, finally skips unlocking a lock that was
        // never taken.
        boolean tryLock = false;
        try {
            // The lease makes Redisson release the lock on its own after that many seconds, even
            // if the block is still running.
            tryLock = rLock.tryLock(lockWaitTimeSeconds, lockLeaseTimeSeconds, TimeUnit.SECONDS);
            if (!tryLock) {
                log.info("分布式锁等待超时! 等待时长:{},当前时间为:{}", lockWaitTimeSeconds, DateUtil.date());
                if (Objects.isNull(lockFailedSupplier)) {
                    throw new RedissonLockException("获取分布式锁失败");
                } else {
                    return lockFailedSupplier.get();
                }
            }
            return codeBlock.get();
        } finally {
            // The unlock also runs when the block throws, and that exception still propagates.
            if (tryLock) {
                rLock.unlock();
            }
        }
    }
}
