/*
 * Builds, checks, readies and closes the Redis connections that a commons-pool2 pool hands out.
 * The pool calls makeObject to open a connection, activateObject before each loan, validateObject
 * to test it and destroyObject to close it. All four methods read the same settings, fixed at
 * construction. The constructor used decides whether the URI or the host and port is dialed.
 */
package com.calvodex.erp.server.redis;

import java.net.URI;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import redis.clients.jedis.Jedis;

/**
 * Creates the connections of CustomJedisPool as JedisExt: connected, authenticated with the
 * password, on the database and with the client name given (a URI carries its own password and
 * database). Connections are checked with PING before use.
 */
public class CustomJedisFactory implements PooledObjectFactory<Jedis> {

    private final String host;
    private final int port;
    private final URI uri;
    private final int connectionTimeout;
    private final int soTimeout;
    private final String password;
    private final int database;
    private final String clientName;

    public CustomJedisFactory(String host, int port, int connectionTimeout, int soTimeout, String password, int database, String clientName) {
        this.host = host;
        this.port = port;
        this.uri = null;
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.password = password;
        this.database = database;
        this.clientName = clientName;
    }

    public CustomJedisFactory(URI uri, int connectionTimeout, int soTimeout, String clientName) {
        this.host = uri.getHost();
        this.port = uri.getPort();
        this.uri = uri;
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.password = null;
        // Minus one means makeObject and activateObject never select a database, since both only
        // act on a value above zero.
        this.database = -1;
        this.clientName = clientName;
    }

    @Override
    public PooledObject<Jedis> makeObject() throws Exception {
        JedisExt jedis = uri != null ? new JedisExt(uri, connectionTimeout, soTimeout) : new JedisExt(host, port, connectionTimeout, soTimeout);
        try {
            jedis.connect();
            if (password != null) {
                jedis.auth(password);
            }
            // Zero is skipped because a new connection already starts on database zero.
            if (database > 0) {
                jedis.select(database);
            }
            if (clientName != null) {
                jedis.clientSetname(clientName);
            }
        } catch (Exception e) {
            // Closing before rethrowing keeps a half-set-up socket from staying open when auth,
            // select or setname fails.
            jedis.close();
            throw e;
        }
        return new DefaultPooledObject<Jedis>(jedis);
    }

    @Override
    public void destroyObject(PooledObject<Jedis> pooledJedis) throws Exception {
        Jedis jedis = pooledJedis.getObject();
        if (jedis.isConnected()) {
            try {
                jedis.quit();
            } catch (Exception e) {
                // the connection is dropped below anyway
            }
            jedis.disconnect();
        }
    }

    @Override
    public boolean validateObject(PooledObject<Jedis> pooledJedis) {
        try {
            Jedis jedis = pooledJedis.getObject();
            // Any exception, or a reply other than PONG, returns false, so the pool treats the
            // connection as invalid.
            return jedis.isConnected() && "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<Jedis> pooledJedis) throws Exception {
        Jedis jedis = pooledJedis.getObject();
        // A borrower may have switched databases. With database 2 and getDB returning 5, select(2)
        // restores it before the next loan.
        if (database > 0 && jedis.getDB() != database) {
            jedis.select(database);
        }
    }

    @Override
    public void passivateObject(PooledObject<Jedis> pooledJedis) throws Exception {
    }
}
