/*
 * Unchecked exception raised when a distributed lock cannot be acquired.
 */
package com.ellerix.redis.lock;

/**
 * 获取分布式锁失败异常
 *
 */
public class RedissonLockException extends RuntimeException {

    public RedissonLockException(String message) {
        super(message);
    }
}
