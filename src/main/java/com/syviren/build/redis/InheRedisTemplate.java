/*
 * Thin wrapper over Spring's StringRedisTemplate for string keys and values: timed writes, writes
 * that keep the current expiry, reads and deletes. Each method delegates straight to the injected
 * template, so serializers and connection come from Spring's configuration.
 */
package com.syviren.build.redis;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisStringCommands.SetOption;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;

/**
 * String values in Redis.
 */
@Component
public class InheRedisTemplate {

	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	public void set(String key, String value, long timeout, TimeUnit unit) {
		stringRedisTemplate.opsForValue().set(key, value, timeout, unit);
	}

	/**
	 * Writes the new value and keeps the key's remaining expiry.
	 */
	public void setKeepTime(String key, String value) {
		// Goes to the raw connection because the value operations offer no keep-TTL write; key and
		// value are sent as UTF-8 bytes, and upsert writes whether or not the key exists, creating
		// it without expiry when absent.
		stringRedisTemplate.execute((RedisCallback<Boolean>) connection -> connection.stringCommands().set(
				key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8),
				Expiration.keepTtl(), SetOption.upsert()));
	}

	/**
	 * Returns null when the key is absent or has expired.
	 */
	public String getValue(String key) {
		return stringRedisTemplate.opsForValue().get(key);
	}

	public Boolean delete(String key) {
		return stringRedisTemplate.delete(key);
	}
}
