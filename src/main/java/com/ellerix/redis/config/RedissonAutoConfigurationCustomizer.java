package com.ellerix.redis.config;

import org.redisson.config.Config;

/**
 * Callback interface that can be used to customize a {@link Config}.
 *
 */
@FunctionalInterface
public interface RedissonAutoConfigurationCustomizer {

	/**
	 * Customize the config.
	 * @param configuration the config to customize
	 */
	void customize(Config configuration);

}
