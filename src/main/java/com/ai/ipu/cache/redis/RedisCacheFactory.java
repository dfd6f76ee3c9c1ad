/*
 * Hands out Redis connections per configured cache name, reading servers, timeouts, auth and pool
 * settings from IpuCacheConfig. JedisCluster and JedisPool instances are created lazily and kept
 * in static maps shared by all threads. Single Jedis connections borrowed from a pool are cached
 * per thread in jedisLocal, so repeated getJedis calls in one thread return the same connection.
 * closeJedis and closeAll give back the calling thread's connections, closeBrokenResource and
 * destroyJedis deal with failed ones, and resetRedis closes everything so that later calls build
 * fresh pools and clusters.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisCacheFactory {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RedisCacheFactory.class);

    /**
     * BiMaps from cache name to pool or cluster; a BiMap rejects the same instance under two
     * names.
     */
    private static BiMap<String, JedisPool> pool = HashBiMap.create();
    private static BiMap<String, JedisCluster> cluster = HashBiMap.create();
    /**
     * Serializes getJedis across all threads, even though each thread's connection map is its own.
     */
    private static ReentrantLock reLock = new ReentrantLock();
    /*
     * 线程隔离
     * 一个线程一个Map，Key是缓存名，Value是JedisPool的Resource
     */
    private static final ThreadLocal<Map<String, Jedis>> jedisLocal = new ThreadLocal<Map<String, Jedis>>() {
        @Override
        protected Map<String, Jedis> initialValue() {
            return new HashMap<String, Jedis>();
        }
    };

    private RedisCacheFactory() {
    }

    /**
     * Synchronized on the class so that only one cluster is built per name, even under concurrent
     * first calls.
     */
    public static synchronized JedisCluster getJedisCluster(String cacheName) throws Exception {
        if (cluster.get(cacheName) == null) {
            cluster.put(cacheName, createJedisCluster(cacheName));
        }
        return cluster.get(cacheName);
    }

    public static JedisCluster createJedisCluster(String cacheName)
            throws Exception {
        JedisCluster jedisCluster = null;

        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // jedis cluster node
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        // Every configured server becomes a seed node; a non-numeric port throws
        // NumberFormatException.
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);

        // 默认超时时间
        int soTimeout = 5000;
        int connTimeout = 5000;
        int maxAttempts = 3;

        String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");

        if (!StringUtil.isBlank(strSoTimeout)) {
            soTimeout = Integer.parseInt(strSoTimeout);
        }

        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }

        if (!StringUtil.isBlank(strMaxAttempts)) {
            maxAttempts = Integer.parseInt(strMaxAttempts);
        }

        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
        // Without auth the constructor takes only connTimeout; soTimeout is passed only together
        // with a password.
        if (StringUtil.isBlank(auth)) {
            jedisCluster = new JedisCluster(nodes, connTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }
        return jedisCluster;
    }

    public static Jedis getJedis(String cacheName) throws Exception {
        // With assertions enabled, this rejects a call made while the current thread already holds
        // reLock.
        assert !reLock.isHeldByCurrentThread();
        boolean reBuild = false;
        reLock.lock();
        try {
            // Fetching or creating the pool first means a misconfigured cache fails before any
            // thread-local state changes.
            JedisPool pool = getJedisPool(cacheName);
            Jedis jedis = jedisLocal.get().get(cacheName);
            // Reuses this thread's Jedis while it is still connected. Otherwise the old one goes
            // back to the pool as broken, and a new resource replaces it in the thread map.
            if(jedis != null) {
                if(!jedis.isConnected()) {
                    reBuild = true;
                }else {
                    reBuild = false;
                }
            }else {
                reBuild = true;
            }
            
            if (!reBuild) {
                jedis = jedisLocal.get().get(cacheName);
            } else {
                // Runs for both the missing and the disconnected case; in the missing case jedis
                // is null here.
                closeBrokenResource(cacheName, jedis);
                jedis = pool.getResource();
                jedisLocal.get().put(cacheName, jedis);
            }
            return jedis;
        } finally {
            reLock.unlock();
        }
    }

    /**
     * 获取pool
     * @return JedisPool
     */
    public static synchronized JedisPool getJedisPool(String cacheName) throws Exception {
        // createJedisPool also stores the pool itself, so the put here maps the name to that same
        // instance again.
        if (pool.get(cacheName) == null) {
            pool.put(cacheName, createJedisPool(cacheName));
        }
        return pool.get(cacheName);
    }

    /**
     * 创建JedisPool
     * @param cacheName
     * @return
     */
    private static JedisPool createJedisPool(String cacheName) throws Exception {
        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }
        // A single pool uses only the first configured server; any further entries matter only to
        // createJedisCluster.
        Map<String, String> server = clusterList.get(0);
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        // Uses the same 5000 ms default and override rule as createJedisCluster; soTimeout and
        // maxAttempts are not read here.
        int connTimeout = 5000;
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));
        JedisPool jedisPool = null;
        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
        if (StringUtil.isBlank(auth)) {
            jedisPool = new JedisPool(config, host, port, connTimeout);
        } else {
            jedisPool = new JedisPool(config, host, port, connTimeout, auth);
        }
        pool.put(cacheName, jedisPool);
        return pool.get(cacheName);
    }

    /**
     * 	关闭本线程所有的Jedis
     */
    public static void closeAll() {
        // Closed entries leave the thread map, so the next getJedis borrows a new resource.
        Iterator<Jedis> it = jedisLocal.get().values().iterator();
        while (it.hasNext()) {
            it.next().close();
            it.remove();
        }
    }

    /**
     * 	关闭创建的Jedis，归还给调用池
     * @param jedis
     */
    public static void closeJedis(Jedis jedis) {
        String cacheName = "";
        try {
            // Both iterators come from the same unmodified HashMap, so they walk entries in the
            // same order and keep cacheName paired with the value being compared.
            Iterator<Jedis> it = jedisLocal.get().values().iterator();
            Iterator<String> itCacheName = jedisLocal.get().keySet().iterator();
            while (it.hasNext()) {
                cacheName = itCacheName.next();
                if (Objects.equal(jedis, it.next())) {
                    break;
                }
                // Reset so that, when nothing matches, cacheName ends as the empty string and only
                // an entry stored under that key would be removed.
                cacheName = "";
            }
            // Removing the entry means the next getJedis for that cache borrows a new resource.
            jedisLocal.get().remove(cacheName);
            if (jedis != null) {
                jedis.close();
            }
        } catch (Exception e) {
            // Any failure while closing hands the connection back to the matching cache's pool as
            // broken.
            closeBrokenResource(cacheName, jedis);
        }
    }

    public static void closeBrokenResource(String cacheName, Jedis jedis) {
        try {
            // With no pool for cacheName the lookup yields null, and the resulting exception
            // routes to destroyJedis.
            pool.get(cacheName).returnBrokenResource(jedis);
        } catch (Exception e) {
            destroyJedis(jedis);
        }
    }

    /**
     * 安全关闭Jedis实例
     * @param jedis
     */
    public static void destroyJedis(Jedis jedis) {
        if (jedis != null) {
            try {
                // quit and disconnect are guarded separately, so disconnect still runs when quit
                // fails.
                jedis.quit();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.quit() : " + e);
            }
            try {
                jedis.disconnect();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.disconnect() : " + e);
            }
        }
    }

    /**
     * 关闭并清空所有Redis连接
     */
    public static void resetRedis() {
        // Only the calling thread's borrowed connections are closed here; other threads'
        // thread-local maps keep their entries.
        RedisCacheFactory.closeAll();

        if (!pool.isEmpty()) {
            Iterator<Map.Entry<String, JedisPool>> it = pool.entrySet().iterator();
            while (it.hasNext()) {
                it.next().getValue().close();
            }
        }

        try {
            if (!cluster.isEmpty()) {
                Iterator<Map.Entry<String, JedisCluster>> it = cluster.entrySet().iterator();
                while (it.hasNext()) {
                    it.next().getValue().close();
                }
            }
        } catch (IOException e) {
            LOGGER.error(">>> RedisCacheFactory-cluster.close() : " + e);
        }
        // Clearing both maps lets the next getJedisPool or getJedisCluster build new instances.
        pool.clear();
        cluster.clear();
    }

}
