/*
 * Exercises RedisCacheFactory against live Redis servers at the addresses of the shipped config,
 * and against caches added at run time. A standalone Jedis comes from a JedisPool and is held per
 * cache and per thread, while one JedisCluster is shared per cache. The tests track this through
 * instance identity and the pool's active count.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisCacheFactoryTest {

    @After
    public void reset() {
        // Each test starts from new pools and clients, so a connection one test leaves open does
        // not shift the active counts another asserts.
        RedisCacheFactory.resetRedis();
    }

    @Test
    public void cacheAddedAtRunTimeIsServed() throws Exception {
        Map<String, String> server = new HashMap<>();
        server.put("ip", "127.0.0.1");
        server.put("port", "6379");
        // A cache added at run time is served like one from the file; with an empty attribute map
        // its pool keeps JedisPoolConfig defaults.
        IpuCacheConfig.addCacheEntity("added", entity("added", Collections.singletonList(server)));
        assertEquals("PONG", RedisCacheFactory.getJedis("added").ping());

        IpuCacheConfig.addCacheEntity("noServers", entity("noServers", new ArrayList<>()));
        // An empty server list makes both the pool and the cluster lookup throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RedisCacheFactory.getJedisPool("noServers"));
        assertThrows(IllegalArgumentException.class, () -> RedisCacheFactory.getJedisCluster("noServers"));
    }

    @Test
    public void standaloneJedisIsOnePerCachePerThread() throws Exception {
        Jedis jedis = RedisCacheFactory.getJedis("single");
        jedis.set("test:single", "v1");
        assertEquals("v1", jedis.get("test:single"));
        // Until it is closed, the same thread gets back the same Jedis for the same cache.
        assertSame(jedis, RedisCacheFactory.getJedis("single"));

        AtomicReference<Jedis> other = new AtomicReference<>();
        // Another thread gets its own Jedis and closes it, so that connection is back in the pool
        // before the count below.
        Thread thread = new Thread(() -> {
            try {
                other.set(RedisCacheFactory.getJedis("single"));
                RedisCacheFactory.closeJedis(other.get());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
        assertNotNull(other.get());
        assertNotSame(jedis, other.get());

        jedis.disconnect();
        // A disconnected Jedis is not handed out again; the thread gets a new, connected one, and
        // the pool counts only that one as active.
        Jedis renewed = RedisCacheFactory.getJedis("single");
        assertNotSame(jedis, renewed);
        assertTrue(renewed.isConnected());
        assertEquals(1, RedisCacheFactory.getJedisPool("single").getNumActive());
    }

    @Test
    public void poolConfigCarriesConfiguredValuesAndDefaults() throws Exception {
        JedisPoolConfig defaults = new JedisPoolConfig();
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig("single");
        // The single cache sets maxTotal 16 and maxIdle 4 but not minIdle or maxWaitMillis, so
        // those two match a fresh JedisPoolConfig.
        assertEquals(16, config.getMaxTotal());
        assertEquals(4, config.getMaxIdle());
        assertEquals(defaults.getMinIdle(), config.getMinIdle());
        assertEquals(defaults.getMaxWaitMillis(), config.getMaxWaitMillis());
    }

    @Test
    public void securedCacheAuthenticates() throws Exception {
        assertEquals("PONG", RedisCacheFactory.getJedis("secured").ping());
    }

    @Test
    public void clusterSpreadsKeysAndIsSharedPerCache() throws Exception {
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        // a, b and c hash to slots of the three different nodes.
        for (String key : new String[] {"a", "b", "c"}) {
            cluster.set("test:" + key, key + "1");
        }
        for (String key : new String[] {"a", "b", "c"}) {
            assertEquals(key + "1", cluster.get("test:" + key));
        }
        // Unlike standalone connections, the cluster client is one shared object per cache.
        assertSame(cluster, RedisCacheFactory.getJedisCluster("cluster"));
    }

    @Test
    public void connectionsAreGivenBack() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool("single");
        Jedis jedis = RedisCacheFactory.getJedis("single");
        assertEquals(1, pool.getNumActive());
        // closeJedis gives the connection back, so the count goes from 1 to 0 and back to 1 on the
        // next getJedis.
        RedisCacheFactory.closeJedis(jedis);
        assertEquals(0, pool.getNumActive());
        RedisCacheFactory.getJedis("single");
        assertEquals(1, pool.getNumActive());

        RedisCacheFactory.getJedis("secured");
        JedisPool secured = RedisCacheFactory.getJedisPool("secured");
        assertEquals(1, secured.getNumActive());
        // closeAll gives back the open connections, here the secured one, yet the same pool keeps
        // serving afterwards.
        RedisCacheFactory.closeAll();
        assertEquals(0, secured.getNumActive());
        RedisCacheFactory.getJedis("secured");
        assertEquals(1, secured.getNumActive());

        // Nothing listens on port 1, so quit fails; destroyJedis logs it and goes on.
        RedisCacheFactory.destroyJedis(new Jedis("127.0.0.1", 1));
    }

    @Test
    public void resetBuildsNewClients() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool("single");
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        RedisCacheFactory.getJedis("single");
        RedisCacheFactory.resetRedis();
        // After the reset, new pool and cluster objects are built, and a Jedis from the new pool
        // still answers.
        assertNotSame(pool, RedisCacheFactory.getJedisPool("single"));
        assertNotSame(cluster, RedisCacheFactory.getJedisCluster("cluster"));
        assertEquals("PONG", RedisCacheFactory.getJedis("single").ping());
    }

    /**
     * Builds an entity in the shape addCacheEntity takes: name, type "redis", an empty attribute
     * map and the given servers.
     */
    private static Map<String, Object> entity(String name, List<Map<String, String>> servers) {
        Map<String, Object> entity = new HashMap<>();
        entity.put(IpuCacheConfig.CACHE_NAME, name);
        entity.put(IpuCacheConfig.CACHE_TYPE, "redis");
        entity.put(IpuCacheConfig.CACHE_ATTR, new HashMap<String, String>());
        entity.put(IpuCacheConfig.CACHE_SERVER, servers);
        return entity;
    }
}
