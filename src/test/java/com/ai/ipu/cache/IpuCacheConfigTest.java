/*
 * Checks what IpuCacheConfig reads from the shipped ipu-cache.xml: each cache's type, its
 * attribute map and its ordered server list. It also checks when a default replaces an attribute
 * and how an unknown cache name is handled.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IpuCacheConfigTest {

    @Test
    public void shippedFileGivesTypeAttributesAndServersOfEachCache() throws Exception {
        assertEquals("redis", IpuCacheConfig.getCacheType("single"));
        assertEquals("redis_cluster", IpuCacheConfig.getCacheType("cluster"));
        Map<String, String> attrs = new HashMap<>();
        attrs.put("connTimeout", "2000");
        attrs.put("soTimeout", "2000");
        attrs.put("maxAttempts", "5");
        // The whole map is compared, so the cluster cache must carry exactly these three
        // attributes, all held as strings.
        assertEquals(attrs, IpuCacheConfig.getCacheEntity("cluster").get(IpuCacheConfig.CACHE_ATTR));
        // List equality follows order, so the servers come back in file order, each holding only
        // ip and port.
        assertEquals(Arrays.asList(server("7000"), server("7001"), server("7002")),
                IpuCacheConfig.getCacheServers("cluster"));
    }

    @Test
    public void defaultOnlyWhenAttributeIsAbsent() throws Exception {
        assertEquals("ipu-secret", IpuCacheConfig.getCacheDefaultAttr("secured", "auth", "other"));
        // The secured cache sets auth but not connTimeout, so only this call falls back to the
        // default.
        assertEquals("other", IpuCacheConfig.getCacheDefaultAttr("secured", "connTimeout", "other"));
    }

    @Test
    public void unknownCacheHasNoTypeAndItsAttributeThrows() throws Exception {
        assertNull(IpuCacheConfig.getCacheType("missing"));
        // An unknown name gives null for its type, but an attribute lookup on it is expected to
        // throw instead.
        assertThrows(NullPointerException.class, () -> IpuCacheConfig.getCacheAttr("missing", "auth"));
    }

    private static Map<String, String> server(String port) {
        Map<String, String> server = new HashMap<>();
        server.put("ip", "127.0.0.1");
        server.put("port", port);
        return server;
    }
}
