/*
 * Static helpers that each borrow one connection from RedisManager's shared pool, run a single
 * Redis command and give the connection back when try-with-resources closes it. The first call
 * triggers RedisManager's lazy pool creation, which may start the server.
 */
package com.calvodex.erp.server.redis;

import java.util.List;

import redis.clients.jedis.Jedis;

public class RedisCli {

    /**
     * getJedisPool returns null when the server neither started nor answered a ping, and
     * getExtResource returns null when borrowing hits a connection failure.
     */
    public static JedisExt getResource() {
        return RedisManager.getJedisPool().getExtResource();
    }

    public static String get(String param) {
        try (Jedis jedis = getResource()) {
            return jedis.get(param);
        }
    }

    public static List<String> zrevrangeListByScore(String key, long max, int min, int offset, int limit) {
        try (JedisExt jedis = getResource()) {
            return jedis.zrevrangeListByScore(key, max, min, offset, limit);
        }
    }

    public static String set(String param, String value) {
        try (JedisExt jedis = getResource()) {
            return jedis.set(param, value);
        }
    }
    
    /**
     * Redis answers a successful plain SET with OK, so this reports true exactly when the reply
     * contains it.
     */
    public static boolean setWithResult(String param, String value) {
        try (JedisExt jedis = getResource()) {
            return jedis.set(param, value).contains("OK");
        }
    }

    public static void delete(String param) {
        try (JedisExt jedis = getResource()) {
            jedis.del(param);
        }
    }

    public static void putToMap(String key, String field, String value) {
        try (JedisExt jedis = getResource()) {
            jedis.hset(key, field, value);
        }
    }

    public static String getFromMap(String map, String field) {
        try (JedisExt jedis = getResource()) {
            return jedis.hget(map, field);
        }
    }

    public static Long deleteFromMap(String map, String field) {
        try (JedisExt jedis = getResource()) {
            return jedis.hdel(map, field);
        }
    }

    /**
     * FLUSHALL empties every database on the server, not only database 0 that the pool connects
     * to.
     */
    public static void deleteAll() {
        try (JedisExt jedis = getResource()) {
            jedis.flushAll();
        }
    }
}
