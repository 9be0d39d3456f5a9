/*
 * Wraps every method that carries the lock annotation so that its body runs only inside the
 * distributed lock, using the annotation's wait and lease times.
 */
package com.ellerix.redis.lock;

import com.ellerix.redis.lock.anno.RedisLock;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 在{@link RedissonDistributedLock}分布式锁内执行{@link RedisLock}注解的方法
 *
 */
@Aspect
public class RedisLockAspect {

    private final RedissonDistributedLock redissonDistributedLock;

    public RedisLockAspect(RedissonDistributedLock redissonDistributedLock) {
        this.redissonDistributedLock = redissonDistributedLock;
    }

    @Around("@annotation(redisLock)")
    public Object around(ProceedingJoinPoint joinPoint, RedisLock redisLock) {
        String lockKey = redisLock.lockKey();
        // An empty lockKey falls back to the declaring class and method name, such as
        // ...Greeter.greet, so all overloads of one method share one lock.
        if (StringUtils.isEmpty(lockKey)) {
            // 默认锁定方法所在类及方法名
            lockKey = joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName();
        }
        return redissonDistributedLock.locked(() -> proceed(joinPoint), lockKey, redisLock.lockWaitTime(), redisLock.lockLeaseTime());
    }

    @SneakyThrows
    private Object proceed(ProceedingJoinPoint joinPoint) {
        return joinPoint.proceed();
    }
}
