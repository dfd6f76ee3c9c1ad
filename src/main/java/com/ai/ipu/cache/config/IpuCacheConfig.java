/*
 * Loads ipu-cache.xml from the classpath once, on the first getInstance call, and turns the parsed
 * XML tree into a map from cache name to a per-cache map. Each per-cache map holds the name, the
 * type, a name-to-value map of config attributes and the list of server attribute maps. The static
 * getters all read through the lazily built singleton. addCacheEntity adds or replaces entries in
 * that same shared map at run time.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NonJavaDoc
public class IpuCacheConfig {

    private static final String CACHE_CONFIG_FILE = "ipu-cache.xml";
    public static final String ROOT_PATH = "caches";
    public static final String CONFIG_PATH = "cache";
    public static final String CONFIG_PATH_ARRT = "cache_attr";
    public static final String SERVERS_PATH = "servers";
    public static final String CONFIG_ATTR = "config_attr";
    public static final String SERVER_ATTR = "server_attr";
    public static final String CACHE_NAME = "cache_name";
    public static final String CACHE_TYPE = "cache_type";
    public static final String CACHE_SERVER = "cache_server";
    public static final String CACHE_ATTR = "cache_attr";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_TYPE = "type";

    /**
     * Singleton built by getInstance; it stays null until the first lookup.
     */
    private static IpuCacheConfig config;
    /**
     * Keyed by cache name; each value is a Map with the keys CACHE_NAME, CACHE_TYPE, CACHE_ATTR
     * and CACHE_SERVER.
     */
    private Map<String, Object> cachesMap;

    private IpuCacheConfig() throws Exception {
        // The stream comes from this class's loader, so the file has to sit at the classpath root.
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(CACHE_CONFIG_FILE));
        Map<String, ?> originData = dh.getAll();
        // Expects the root entry to be a list of maps, one per cache element, each with its own
        // cache_attr map and a cache list of child maps.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) originData.get(ROOT_PATH);
        cachesMap = new HashMap<String, Object>();
        for (Map<String, Object> config : configs) {
            Map<String, Object> cacheMap = new HashMap<String, Object>();
            List<Map<String, String>> cacheServer = new ArrayList<>();
            Map<String, String> configAttr = new HashMap<>();
            // 获取缓存信息
            Map<String, String> cacheAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ARRT);
            // 获取配置项，配置子节点
            List<Map<String, Object>> cacheList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
            // A child adds either one config attribute or a servers list. A child with both is
            // read only as a config attribute, and a child with neither is skipped.
            for (Map<String, Object> map : cacheList) {
                // 获取各缓存配置项
                if (map.get(CONFIG_ATTR) != null) {
                    Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
                    // Repeated attribute names keep the last value; two config_attr entries named
                    // timeout with values 1000 then 2000 leave 2000.
                    configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
                } else if (map.get(SERVERS_PATH) != null) {// 获取服务器集群
                    List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
                    for (Map<String, Object> server : serverList) {
                        cacheServer.add((Map<String, String>) server.get(SERVER_ATTR));
                    }
                }
            }
            cacheMap.put(CACHE_NAME, cacheAttrMap.get(ATTR_NAME));
            cacheMap.put(CACHE_TYPE, cacheAttrMap.get(ATTR_TYPE));
            cacheMap.put(CACHE_ATTR, configAttr);
            cacheMap.put(CACHE_SERVER, cacheServer);
            // Caches that share a name overwrite each other, so the later one in the file wins.
            cachesMap.put(cacheAttrMap.get(ATTR_NAME), cacheMap);
        }
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once; a failed parse leaves
     * config null and the next call tries again.
     */
    protected static synchronized IpuCacheConfig getInstance() throws Exception {
        if (config == null) {
            config = new IpuCacheConfig();
        }
        return config;
    }

    public Map<String, Object> getCacheMap() {
        return cachesMap;
    }

    public static Map<String, Object> getCacheEntity(String cacheName) throws Exception {
        // Returns null for a name that is not configured.
        return (Map<String, Object>) getInstance().getCacheMap().get(cacheName);
    }

    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        // cacheName must name a configured cache, because the entity is dereferenced without a
        // null check; the same holds for getCacheAttr.
        return (List<Map<String, String>>) getCacheEntity(cacheName).get(CACHE_SERVER);
    }

    public static String getCacheAttr(String cacheName, String name) throws Exception {
        return ((Map<String, String>) getCacheEntity(cacheName).get(CACHE_ATTR)).get(name);
    }

    public static String getCacheDefaultAttr(String cacheName, String name, String defaultValue)
            throws Exception {
        // Falls back only when the attribute is missing; an attribute present with an empty value
        // is returned as it is.
        String value = getCacheAttr(cacheName, name);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static String getCacheType(String cacheName) throws Exception {
        // Unlike the other getters, this one checks for an unknown name and returns null.
        Object cache = getInstance().getCacheMap().get(cacheName);
        if (cache == null) {
            return null;
        }
        return ((Map<String, String>) cache).get(CACHE_TYPE);
    }

    public static void addCacheEntity(String cacheName, Map<String, Object> cacheMap)
            throws Exception {
        // The map must follow the layout built in the constructor, or the getters cannot read it.
        getInstance().getCacheMap().put(cacheName, cacheMap);
    }

}
