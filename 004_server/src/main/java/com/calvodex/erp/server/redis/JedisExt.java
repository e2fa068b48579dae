package com.calvodex.erp.server.redis;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * A Jedis connection of the product's pool (CustomJedisPool), with the sorted set read the
 * product uses as a list.
 */
public class JedisExt extends Jedis {

    public JedisExt(String host, int port, int connectionTimeout, int soTimeout) {
        super(host, port, connectionTimeout, soTimeout);
    }

    public JedisExt(URI uri, int connectionTimeout, int soTimeout) {
        super(uri, connectionTimeout, soTimeout);
    }

    /**
     * Up to limit members with scores from max down to min, highest first, after skipping offset
     * of them.
     */
    public List<String> zrevrangeListByScore(String key, long max, int min, int offset, int limit) {
        return new ArrayList<String>(zrevrangeByScore(key, (double) max, (double) min, offset, limit));
    }
}
