/*
 * Declares a method annotation carrying a lock key, a wait limit defaulting to 5 and a lease limit
 * defaulting to 10.
 */
package com.ellerix.redis.lock.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps these values readable through reflection while the program runs, and
 * placing it on anything but a method fails to compile.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RedisLock {


    /**
     * 配置锁的key
     */
    String lockKey() default "";

    /**
     * 获取锁的最大尝试时间
     */
    int lockWaitTime() default 5;

    /**
     * 锁的超时时间
     */
    int lockLeaseTime() default 10;

}
