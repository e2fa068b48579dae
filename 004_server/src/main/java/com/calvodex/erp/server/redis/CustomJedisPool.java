/*
 * Pools connections to the locally run Redis server and hands each one out as a JedisExt that
 * records which pool it came from. Borrowing goes through getExtResource. If the connection fails
 * there, it returns null and starts a background stop-and-start of the server through
 * RedisManager. Connections come back through returnResource, which resets their state first, or
 * through returnBrokenResource to be discarded.
 */
package com.calvodex.erp.server.redis;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolAbstract;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

public class CustomJedisPool extends JedisPoolAbstract {

    /**
     * Static, so one flag covers every pool instance and at most one restart thread runs at a time
     * across them all. The finally block clears it even when the restart throws.
     */
    private static final AtomicBoolean restarting = new AtomicBoolean(false);

    public CustomJedisPool(final GenericObjectPoolConfig poolConfig, final String host, final int port,
            int timeout, int soTimeout, final String password, final int database, final String clientName) {
        super(poolConfig, new CustomJedisFactory(host, port, timeout, soTimeout, password, database, clientName));
    }

    public CustomJedisPool(final GenericObjectPoolConfig poolConfig, URI uri, int connectionTimeout, int soTimeout) {
        super(poolConfig, new CustomJedisFactory(uri, connectionTimeout, soTimeout, null));
    }

    /**
     * Connects to localhost on the port RedisServer currently holds, with 2000 ms connect and
     * socket timeouts, database 0 and no client name.
     */
    public CustomJedisPool(final GenericObjectPoolConfig poolConfig, String password) {
        this(poolConfig, "localhost", RedisServer.getPort(), 2000, 2000, password, 0, null);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void returnBrokenResource(final Jedis resource) {
        if (resource != null) {
            returnBrokenResourceObject(resource);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void returnResource(final Jedis resource) {
        if (resource != null) {
            try {
                // State is cleared before the object goes back to idle. If clearing or returning
                // throws, the object is discarded as broken and the caller gets a JedisException
                // wrapping the cause.
                resource.resetState();
                returnResourceObject(resource);
            } catch (Exception e) {
                returnBrokenResource(resource);
                throw new JedisException("Resource is returned to the pool as broken", e);
            }
        }
    }

    @Override
    public Jedis getResource() {
        // Plain borrows are routed through getExtResource too, so they also get the data source
        // set and can also return null.
        return getExtResource();
    }

    public JedisExt getExtResource() {
        try {
            // The cast requires the factory's objects to be JedisExt instances.
            JedisExt jedisExt = (JedisExt) super.getResource();
            jedisExt.setDataSource(this);
            return jedisExt;
        } catch (JedisConnectionException ex) {
            // connection failed: restart the server in the background, one restart at a time
            if (restarting.compareAndSet(false, true)) {
                new Thread(new Runnable() {
                     @Override
                     public void run() {
                        try {
                            RedisManager.stopServer();
                            RedisManager.startServer();
                        } finally {
                            restarting.set(false);
                        }
                    }
                }).start();
            }
        }
        // Reached only after a JedisConnectionException, whether or not this caller started the
        // restart. Other exceptions propagate.
        return null;
    }
}
