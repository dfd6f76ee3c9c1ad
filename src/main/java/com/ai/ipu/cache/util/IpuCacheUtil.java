package com.ai.ipu.cache.util;

import com.ai.ipu.cache.config.IpuCacheConfig;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Builds the pool settings of a cache from its config attributes.
 */
public class IpuCacheUtil {

    private IpuCacheUtil() {
    }

    /**
     * maxTotal, maxIdle, minIdle and maxWaitMillis come from the cache's config; an attribute that
     * is not set keeps JedisPoolConfig's own default.
     */
    public static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
        JedisPoolConfig config = new JedisPoolConfig();
        // The default is the fresh config's own value as text, so an absent attribute parses back
        // to the same number. A set value that is not a whole number throws NumberFormatException.
        config.setMaxTotal(Integer.parseInt(IpuCacheConfig.getCacheDefaultAttr(cacheName, "maxTotal",
                String.valueOf(config.getMaxTotal()))));
        config.setMaxIdle(Integer.parseInt(IpuCacheConfig.getCacheDefaultAttr(cacheName, "maxIdle",
                String.valueOf(config.getMaxIdle()))));
        config.setMinIdle(Integer.parseInt(IpuCacheConfig.getCacheDefaultAttr(cacheName, "minIdle",
                String.valueOf(config.getMinIdle()))));
        // Parsed as a long because the setter takes one; the same default rule applies.
        config.setMaxWaitMillis(Long.parseLong(IpuCacheConfig.getCacheDefaultAttr(cacheName, "maxWaitMillis",
                String.valueOf(config.getMaxWaitMillis()))));
        return config;
    }
}
