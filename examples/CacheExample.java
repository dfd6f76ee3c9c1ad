import com.ai.ipu.cache.redis.RedisCacheFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * Goes through the library's calls against the servers that redis.sh starts and the caches of
 * the shipped ipu-cache.xml.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        Jedis jedis = RedisCacheFactory.getJedis("single");
        jedis.set("example:name", "ipu-cache");
        jedis.set("example:count", "42");
        System.out.println("single example:name = " + jedis.get("example:name"));
        System.out.println("single example:count = " + jedis.get("example:count"));
        // Prints true: the factory keeps one Jedis per cache per thread, so a second call on this
        // thread returns the same object.
        System.out.println("same Jedis on this thread: " + (jedis == RedisCacheFactory.getJedis("single")));
        // Gives the connection back to the pool of "single"; the next getJedis on this thread
        // borrows again.
        RedisCacheFactory.closeJedis(jedis);

        // The keys a, b and c hash to slots served by three different nodes.
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        for (String key : new String[] {"a", "b", "c"}) {
            cluster.set(key, "value-" + key);
            System.out.println("cluster " + key + " = " + cluster.get(key));
        }

        // Drops the pools and the cluster client; later calls build new ones.
        RedisCacheFactory.resetRedis();
    }
}
