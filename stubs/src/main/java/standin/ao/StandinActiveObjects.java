// Stand-in ActiveObjects host: ActiveObjects handed on to a real net.java.ao EntityManager over one in-memory HSQLDB
// database, with Atlassian's table and column naming (tables AO_<hash>_NAME, columns upper case with underscores).
// The store remembers its model version (what the host's upgrade tasks have brought it to).
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

public final class StandinActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final String url;
    private final String tablePrefix;
    private final HSQLDatabaseProvider provider;
    private final EntityManager entityManager;
    private volatile ModelVersion modelVersion;

    StandinActiveObjects(String pluginKey, ModelVersion modelVersion) {
        // Each instance opens its own fresh in-memory database, so entities are lost when the
        // instance goes and never shared with another instance, whereas ActiveObjects in Jira
        // stores its tables in Jira's own database.
        this.url = "jdbc:hsqldb:mem:ao" + DATABASES.incrementAndGet() + "_" + Long.toHexString(System.nanoTime());
        this.tablePrefix = "AO_" + hash(pluginKey) + "_";
        this.modelVersion = modelVersion;
        try {
            Class.forName("org.hsqldb.jdbc.JDBCDriver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("HSQLDB is not on the classpath", e);
        }
        this.provider = new HSQLDatabaseProvider(new MemDataSource(url));
        this.entityManager = new EntityManager(provider, configuration(tablePrefix));
    }

    /** The last six hex digits of the MD5 of the plug-in key, upper case (how Atlassian's AO names a plug-in's tables). */
    private static String hash(String pluginKey) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, md5));
            return hex.substring(hex.length() - 6).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static EntityManagerConfiguration configuration(String prefix) {
        TablePrefix tablePrefix = name -> prefix + name;
        NameConverters names = new NameConverters() {
            private final TableNameConverter tables = new AtlassianTableNameConverter(tablePrefix);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();
            private final SequenceNameConverter sequences = new AtlassianSequenceNameConverter();
            private final TriggerNameConverter triggers = new AtlassianTriggerNameConverter();
            private final IndexNameConverter indexes = new AtlassianIndexNameConverter();
            private final UniqueNameConverter uniques = new AtlassianUniqueNameConverter();
            @Override public TableNameConverter getTableNameConverter() { return tables; }
            @Override public FieldNameConverter getFieldNameConverter() { return fields; }
            @Override public SequenceNameConverter getSequenceNameConverter() { return sequences; }
            @Override public TriggerNameConverter getTriggerNameConverter() { return triggers; }
            @Override public IndexNameConverter getIndexNameConverter() { return indexes; }
            @Override public UniqueNameConverter getUniqueNameConverter() { return uniques; }
        };
        return new EntityManagerConfiguration() {
            @Override public boolean useWeakCache() { return false; }
            @Override public NameConverters getNameConverters() { return names; }
            @Override public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
            @Override public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        };
    }

    // ---- ActiveObjects

    @Override public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try { return entityManager.count(type, query); } catch (SQLException e) { throw failed("count " + type.getSimpleName(), e); }
    }

    @Override public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try { return entityManager.create(type, params); } catch (SQLException e) { throw failed("create " + type.getSimpleName(), e); }
    }

    @Override public void delete(RawEntity<?>... entities) {
        try { entityManager.delete(entities); } catch (SQLException e) { throw failed("delete", e); }
    }

    @Override public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try { return entityManager.find(type); } catch (SQLException e) { throw failed("find " + type.getSimpleName(), e); }
    }

    @Override public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try { return entityManager.find(type, query); } catch (SQLException e) { throw failed("find " + type.getSimpleName(), e); }
    }

    @SafeVarargs
    @Override public final void migrate(Class<? extends RawEntity<?>>... types) {
        try { entityManager.migrate(types); } catch (SQLException e) { throw failed("migrate", e); }
    }

    /**
     * SQL errors become a plain ActiveObjectsException whose message starts with the operation or
     * statement, whereas Atlassian's ActiveObjects throws its ActiveObjectsSqlException subclass.
     */
    private static ActiveObjectsException failed(String what, SQLException e) { return new ActiveObjectsException(what + ": " + e.getMessage(), e); }

    // ---- the stand-in's own (host, tests)

    /** The model version the store is at. */
    public ModelVersion getModelVersion() { return modelVersion; }
    void setModelVersion(ModelVersion version) { this.modelVersion = version; }

    public EntityManager getEntityManager() { return entityManager; }


    /** Runs an SQL update (e.g. to give a test store an older shape); returns the update count. */
    public int executeSql(String sql, Object... params) {
        try (Connection c = provider.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            int n = s.executeUpdate();
            entityManager.flushAll();
            return n;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /** Runs an SQL query; the rows as column name (upper case) -> value. */
    public List<Map<String, Object>> querySql(String sql, Object... params) {
        try (Connection c = provider.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = s.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /** The tables of the store. */
    public List<String> tables() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : querySql("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME"))
            out.add(String.valueOf(row.get("TABLE_NAME")));
        return out;
    }

    /** Drops the database. */
    public void dispose() { provider.dispose(); }

    @Override public String toString() { return "ActiveObjects[" + url + ", model version " + modelVersion + "]"; }

    /** Connections to the in-memory database (which lives until the provider shuts it down). */
    private static final class MemDataSource implements DisposableDataSource {
        private final String url;
        MemDataSource(String url) { this.url = url; }
        @Override public Connection getConnection() throws SQLException { return DriverManager.getConnection(url, "SA", ""); }
        @Override public Connection getConnection(String user, String password) throws SQLException { return getConnection(); }
        @Override public PrintWriter getLogWriter() { return null; }
        @Override public void setLogWriter(PrintWriter out) { }
        @Override public void setLoginTimeout(int seconds) { }
        @Override public int getLoginTimeout() { return 0; }
        @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
        @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("not a wrapper"); }
        @Override public boolean isWrapperFor(Class<?> iface) { return false; }
        @Override public void dispose() { }
    }
}
