// Stand-in for the maker's persistence framework (com.adventnet.db.api): JDBC connections to PostgreSQL (settings from
// server.home/conf/database_params.conf, the password plain or encrypted by DefaultDBPasswordProvider; a closed connection
// goes back to a pool that keeps up to maxsize of them idle for the current settings), query execution
// and SQL text of queries. On first use it creates the database if missing and, when the table systemparams does not
// exist (a cold start), runs conf/erp-schema.sql.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.crypto.DefaultDBPasswordProvider;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.*;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationalAPI {
    private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final DBAdapter adapter = new PostgresDBAdapter();
    private final Map<String, Deque<Connection>> idle = new ConcurrentHashMap<>();
    private volatile boolean ready;
    private boolean coldStart;

    public static RelationalAPI getInstance() { return INSTANCE; }

    public DBAdapter getDBAdapter() { return adapter; }

    public Connection getConnection() throws SQLException {
        if (!ready) init();
        return open();
    }

    private Connection open() throws SQLException {
        Properties db = PersistenceInitializer.getDefaultDBProps();
        Properties p = new Properties();
        p.setProperty("user", db.getProperty("username"));
        p.setProperty("password", new DefaultDBPasswordProvider().getPassword(db.getProperty("password")));
        p.setProperty("stringtype", "unspecified");
        String key = db.getProperty("url") + '\n' + p;
        for (Map.Entry<String, Deque<Connection>> settings : idle.entrySet()) { // the idle ones of earlier settings (a moved database, a new password) are logged out
            if (settings.getKey().equals(key)) continue;
            for (Connection c; (c = settings.getValue().pollFirst()) != null;) try { c.close(); } catch (SQLException e) { /* already gone */ }
        }
        Deque<Connection> free = idle.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        int maxIdle = Integer.parseInt(db.getProperty("maxsize", "20").trim());
        for (Connection c; (c = free.pollFirst()) != null;) {
            if (c.isValid(5)) return pooled(c, free, maxIdle);
            try { c.close(); } catch (SQLException e) { /* already gone */ }
        }
        return pooled(DriverManager.getConnection(db.getProperty("url"), p), free, maxIdle);
    }

    /** The connection as its user sees it: close() rolls back what it left open and hands it back to the idle ones. */
    private static Connection pooled(Connection c, Deque<Connection> free, int maxIdle) {
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "close":
                    if (!closed.compareAndSet(false, true)) return null;
                    try {
                        if (!c.isClosed() && !c.getAutoCommit()) {
                            c.rollback();
                            c.setAutoCommit(true);
                        }
                        if (!c.isClosed() && free.size() < maxIdle) free.offerFirst(c); else c.close();
                    } catch (SQLException e) {
                        c.close();
                    }
                    return null;
                case "isClosed": return closed.get() || c.isClosed();
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "pooled " + c;
                default:
                    if (closed.get()) throw new SQLException("This connection has been closed.", "08003");
                    try { return m.invoke(c, args); } catch (InvocationTargetException e) { throw e.getCause(); }
            }
        });
    }

    /** True when this run created the schema. */
    public boolean isColdStart() throws SQLException {
        if (!ready) init();
        return coldStart;
    }

    private synchronized void init() throws SQLException {
        if (ready) return;
        try { Class.forName(PersistenceInitializer.getDefaultDBProps().getProperty("drivername", "org.postgresql.Driver")); }
        catch (ClassNotFoundException e) { throw new SQLException("JDBC driver not found", e); }
        Connection c;
        try {
            c = open();
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) throw e;
            createDatabase();
            c = open();
        }
        try (Connection conn = c) {
            boolean exists;
            try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "systemparams", new String[] {"TABLE"})) { exists = rs.next(); }
            if (!exists) {
                File schema = new File(PersistenceInitializer.getServerHome(), "conf/erp-schema.sql");
                if (schema.isFile()) {
                    LOG.info("Cold start: creating the schema from " + schema);
                    conn.setAutoCommit(false);
                    try (Statement st = conn.createStatement()) {
                        st.execute(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
                        conn.commit();
                    } catch (Exception e) {
                        conn.rollback();
                        throw new SQLException("Cannot run " + schema, e);
                    }
                } else LOG.warning("Cold start, but there is no schema file " + schema);
                coldStart = true;
            }
        }
        ready = true;
    }

    private void createDatabase() throws SQLException {
        Properties db = PersistenceInitializer.getDefaultDBProps();
        String url = db.getProperty("url");
        Matcher m = Pattern.compile("(jdbc:postgresql://[^/]*/)([^?]+)(.*)").matcher(url);
        if (!m.matches()) throw new SQLException("Cannot read the database name of " + url);
        try (Connection c = DriverManager.getConnection(m.group(1) + "postgres" + m.group(3), db.getProperty("username"), new DefaultDBPasswordProvider().getPassword(db.getProperty("password")));
             Statement st = c.createStatement()) {
            LOG.info("Creating database " + m.group(2));
            st.execute("CREATE DATABASE " + SQLGenerator.id(m.group(2)));
        }
    }

    public String getSelectSQL(Query q) throws QueryConstructionException {
        try { return SQLGenerator.query(q); } catch (RuntimeException e) { throw new QueryConstructionException("Cannot make SQL of the query", e); }
    }

    public String getDeleteSQL(DeleteQuery q) throws QueryConstructionException {
        try { return SQLGenerator.delete(q); } catch (RuntimeException e) { throw new QueryConstructionException("Cannot make SQL of the query", e); }
    }

    public String getCreateTableSQL(TableDefinition td) throws QueryConstructionException {
        try { return String.join(";\n", SQLGenerator.createTable(td)); } catch (RuntimeException e) { throw new QueryConstructionException("Cannot make SQL of the table", e); }
    }

    public DataSet executeQuery(Query q, Connection c) throws QueryConstructionException, SQLException {
        return executeQuery(getSelectSQL(q), c);
    }

    public DataSet executeQuery(String sql, Connection c) throws SQLException {
        Statement st = c.createStatement();
        try {
            return new DataSet(st.executeQuery(sql), st);
        } catch (SQLException e) {
            st.close();
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    /** Runs the prepared select; the columns are those it selects, in order. */
    public DataSet executeQuery(PreparedStatement ps, java.util.List columns) throws SQLException { return new DataSet(ps.executeQuery(), null); }

    /** Runs a statement on its own connection. */
    public void execute(String sql) throws SQLException {
        try (Connection c = getConnection(); Statement st = c.createStatement()) { st.execute(sql); }
    }

    public void setValue(PreparedStatement ps, int index, int sqlType, Object value) throws SQLException {
        if (value == null) ps.setNull(index, sqlType); else ps.setObject(index, value);
    }

    /** Replaces each ${name} in the text by its value (a Range gives LIMIT/OFFSET). */
    public static String fillTemplate(String sql, Map values) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = values == null ? null : values.get(m.group(1));
            String s;
            if (v instanceof Range) {
                Range r = (Range) v;
                s = r.getNumberOfObjects() > 0 ? "LIMIT " + r.getNumberOfObjects() + " OFFSET " + Math.max(r.getStartIndex() - 1, 0) : "";
            } else if (v instanceof Criteria) s = SQLGenerator.criteria((Criteria) v);
            else if (v instanceof Query) s = SQLGenerator.query((Query) v);
            else s = v == null ? "" : v.toString();
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public ResultSet executeQueryForSQL(String sql, Map templateValues, Connection c) throws SQLException {
        return c.createStatement().executeQuery(fillTemplate(sql, templateValues));
    }

    /** Runs the query template stored under the key (server.home/conf/query-templates.properties) with the values filled in. */
    public DataSet executeQueryWithKey(String key, Map templateValues, Connection c) throws QueryConstructionException, SQLException {
        return executeQuery(com.adventnet.db.util.SelectQueryStringUtil.replaceAllTemplatesForKey(key, templateValues), c);
    }
}
