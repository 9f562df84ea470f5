/*
 * Stores backpack contents as rows of one SQL table keyed by backpack UUID. The SQLite, MySQL and
 * PostgreSQL factories differ only in URL, connection properties, blob column type and index
 * syntax. init must run first: it loads the driver, creates the tables and walks the schema
 * forward one version at a time, and every other call fails until the driver is loaded. All public
 * methods are synchronized and share one lazily opened connection, which is reopened when it stops
 * validating. Reads and writes go through query and update, which bind arguments by type. lock,
 * unlock, refreshLocks and close let only one server hold a backpack at a time unless its lock
 * goes stale.
 */
package dev.ixnorio.backpacks.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Keeps backpacks in a SQL database, in a single table. The same code serves
 * SQLite, MySQL and PostgreSQL; they differ in driver, address, the type of
 * the column the contents go into and how indexes are created.
 * {@code select *} is never used, so a table that has been widened keeps working.
 *
 * <p>Every backpack that is open is marked with the identifier of the server
 * holding it, {@code server}. A lock that has not been refreshed stops being in
 * effect after {@link #LOCK_MILLIS}.
 *
 * @see BackPackStorage
 */
public final class SqlStorage implements BackPackStorage {
    /**
     * Allowed table names, checked before a name is put into SQL
     */
    public static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]{1,48}");

    /**
     * Seconds connection() waits for isValid before treating the cached connection as dead and
     * reopening it.
     */
    private static final int VALIDATION_TIMEOUT_SECONDS = 2;

    /**
     * The MySQL values are passed in milliseconds and the PostgreSQL values below in seconds, so
     * both pairs come to 5 s to connect and 30 s on a socket.
     */
    private static final int MYSQL_CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int MYSQL_SOCKET_TIMEOUT_MILLIS = 30_000;
    private static final int POSTGRESQL_CONNECT_TIMEOUT_SECONDS = 5;
    private static final int POSTGRESQL_SOCKET_TIMEOUT_SECONDS = 30;

    /**
     * These defaults are used when the caller passes port 0.
     */
    private static final int MYSQL_PORT = 3306;
    private static final int POSTGRESQL_PORT = 5432;

    /**
     * Highest schema version this code knows. init refuses a database whose recorded version is
     * larger and upgrades any smaller one step by step.
     */
    private static final int SCHEMA_VERSION = 4;

    /**
     * Most backpacks listed for one holder
     */
    static final int LIST_LIMIT = 900;

    /**
     * After this much silence a server is assumed to be dead, and its
     * backpacks are up for grabs
     */
    static final long LOCK_MILLIS = 180_000;

    /**
     * Placeholder contents for a row that lock inserts before anything is saved. load treats such
     * an empty array as no backpack.
     */
    private static final byte[] NOTHING = new byte[0];

    /**
     * Shared tail of the count and delete queries, formatted with the table name. Its three
     * parameters come from savedBefore in this order: the cut-off time, the uncounted type, and
     * the stale-lock cut-off. Rows of the uncounted type, or with a fresh lock, are therefore
     * never counted or deleted.
     */
    private static final String SAVED_BEFORE =
            " FROM %s WHERE updated < ? AND type <> ? AND (locked_by IS NULL OR locked_at < ?)";


    private final String name;
    private final String driver;
    /**
     * Class loader the driver class is looked up in; only the PostgreSQL factory lets the caller
     * choose it.
     */
    private final ClassLoader driverLoader;
    private final String url;
    private final Properties properties;
    /**
     * Null until init loads the driver; connection() refuses to connect before then.
     */
    private Driver jdbc;
    private final String blobType;
    /**
     * Whether {@code CREATE INDEX IF NOT EXISTS} is used
     */
    private final boolean indexIfNotExists;
    private final String table;
    /**
     * Backpack type left out of the per-holder limit and out of the old-backpack count and delete.
     */
    private final String uncounted;
    /**
     * Random per instance, so a restarted server does not recognise its earlier locks. Those are
     * freed by close or else expire after LOCK_MILLIS.
     */
    private final String server = UUID.randomUUID().toString();
    /**
     * Time source for every timestamp written or compared; it is package-private so it can be
     * replaced from within the package.
     */
    LongSupplier clock = System::currentTimeMillis;
    /**
     * Single shared connection, opened lazily and guarded by the synchronized public methods.
     */
    private Connection connection;

    private SqlStorage(String name, String driver, ClassLoader driverLoader, String url, Properties properties,
            String blobType, boolean indexIfNotExists, String table, String uncounted) {
        this.name = name;
        this.driver = driver;
        this.driverLoader = driverLoader;
        this.url = url;
        this.properties = properties;
        this.blobType = blobType;
        this.indexIfNotExists = indexIfNotExists;
        this.table = table;
        this.uncounted = uncounted;
    }

    /**
     * Keeps backpacks in a SQLite database file.
     */
    public static SqlStorage sqlite(Path file, String table, String uncounted) {
        String url = "jdbc:sqlite:" + file.toAbsolutePath();
        return new SqlStorage("SQLite", "org.sqlite.JDBC", SqlStorage.class.getClassLoader(), url,
                new Properties(), "BLOB", false, table, uncounted);
    }

    public static SqlStorage mysql(String host, int port, String database, String username,
            String password, String table, String uncounted) {
        String url = "jdbc:mysql://" + host + ':' + (port == 0 ? MYSQL_PORT : port) + '/' + database;
        Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        properties.setProperty("connectTimeout", Integer.toString(MYSQL_CONNECT_TIMEOUT_MILLIS));
        properties.setProperty("socketTimeout", Integer.toString(MYSQL_SOCKET_TIMEOUT_MILLIS));
        return new SqlStorage("MySQL", "com.mysql.cj.jdbc.Driver", SqlStorage.class.getClassLoader(), url,
                properties, "MEDIUMBLOB", false, table, uncounted);
    }

    /**
     * @param driver the class loader that has the PostgreSQL driver
     */
    public static SqlStorage postgresql(String host, int port, String database, String username,
            String password, String table, String uncounted, ClassLoader driver) {
        // Same URL shape as MySQL, with 5432 as the default port.
        String url = "jdbc:postgresql://" + host + ':' + (port == 0 ? POSTGRESQL_PORT : port) + '/' + database;
        Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        properties.setProperty("connectTimeout", Integer.toString(POSTGRESQL_CONNECT_TIMEOUT_SECONDS));
        properties.setProperty("socketTimeout", Integer.toString(POSTGRESQL_SOCKET_TIMEOUT_SECONDS));
        return new SqlStorage("PostgreSQL", "org.postgresql.Driver", driver, url, properties, "BYTEA",
                true, table, uncounted);
    }


    @Override
    public String name() {
        return this.name;
    }

    /**
     * Loads the driver and creates or upgrades the tables.
     */
    @Override
    public synchronized void init() throws StorageException {
        // The table name is concatenated into every statement, so it is checked against TABLE_NAME
        // before any SQL is built.
        if (!TABLE_NAME.matcher(this.table).matches()) {
            throw new StorageException("Table name '" + this.table + "' may only contain letters, digits and underscores");
        }
        try {
            // The driver is instantiated from driverLoader and used directly by connection(), so
            // it does not need to be registered elsewhere.
            this.jdbc = (Driver) Class.forName(this.driver, true, this.driverLoader).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new StorageException("This server does not include the " + this.name + " database driver", e);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new StorageException("Could not load the " + this.name + " database driver", e);
        }
        // The base table holds only the first-version columns; later columns come from the
        // migration steps below.
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.table + " ("
                    + "id CHAR(36) NOT NULL PRIMARY KEY, "
                    + "type VARCHAR(64) NOT NULL, "
                    + "contents " + this.blobType + " NOT NULL, "
                    + "updated BIGINT NOT NULL"
                    + ")");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + schemaTable() + " (version INT NOT NULL)");
            // A fresh database also reads as version 1, so every step runs. Version 1 gains owner,
            // owner_name, created, locked_by, locked_at, lost and the owner index, while version 3
            // gains only lost and the index.
            int version = schemaVersion(statement);
            if (version > SCHEMA_VERSION) {
                throw new StorageException("The " + this.name + " database was written by a newer version of the plugin");
            }
            if (version < 2) {
                addColumn(statement, "owner", "CHAR(36)");
                addColumn(statement, "owner_name", "VARCHAR(32)");
                addColumn(statement, "created", "BIGINT NOT NULL DEFAULT 0");
            }
            if (version < 3) {
                addColumn(statement, "locked_by", "CHAR(36)");
                addColumn(statement, "locked_at", "BIGINT NOT NULL DEFAULT 0");
            }
            if (version < 4) {
                addColumn(statement, "lost", "BIGINT NOT NULL DEFAULT 0");
                addIndex(statement, "owner");
            }
            // The version row is rewritten only after every step succeeded. After a failure the
            // steps can simply rerun, because addColumn and addIndex skip what already exists.
            if (version != SCHEMA_VERSION) {
                statement.executeUpdate("UPDATE " + schemaTable() + " SET version = " + SCHEMA_VERSION);
            }
        } catch (SQLException e) {
            throw new StorageException("Could not set up the " + this.name + " database", e);
        }
    }

    private String schemaTable() {
        return this.table + "_schema";
    }

    /** Also records the version of a database from before they were kept. */
    private int schemaVersion(Statement statement) throws SQLException {
        // Only the first row is read; the table is meant to hold a single version row.
        try (ResultSet result = statement.executeQuery("SELECT version FROM " + schemaTable())) {
            if (result.next()) {
                return result.getInt(1);
            }
        }
        // A missing row means the main table predates version tracking, so it is recorded as
        // version 1 and all upgrades apply.
        statement.executeUpdate("INSERT INTO " + schemaTable() + " (version) VALUES (1)");
        return 1;
    }

    /** Adds the column unless the table already has it. */
    private void addColumn(Statement statement, String column, String definition) throws SQLException {
        try {
            // A condition that matches nothing makes this cheap. Any SQLException here is taken to
            // mean the column is absent.
            statement.executeQuery("SELECT " + column + " FROM " + this.table + " WHERE 1 = 0").close();
        } catch (SQLException missing) {
            statement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN " + column + " " + definition);
        }
    }

    private void addIndex(Statement statement, String column) throws SQLException {
        // Index name is table_column, e.g. backpacks_owner for table backpacks.
        String index = this.table + '_' + column;
        if (this.indexIfNotExists) {
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + index + " ON " + this.table + " (" + column + ")");
            return;
        }
        // looks the index up by name, ignoring case
        Connection database = statement.getConnection();
        // Passing false, false asks for all indexes, unique or not, and allows approximate
        // metadata.
        try (ResultSet indexes = database.getMetaData()
                .getIndexInfo(database.getCatalog(), null, this.table, false, false)) {
            while (indexes.next()) {
                if (index.equalsIgnoreCase(indexes.getString("INDEX_NAME"))) {
                    return;
                }
            }
        }
        // Reached only when no index of that name was reported.
        statement.executeUpdate("CREATE INDEX " + index + " ON " + this.table + " (" + column + ")");
    }

    @Override
    public synchronized byte[] load(UUID id) throws StorageException {
        try {
            // Returns null for an unknown id; a row inserted by lock with empty contents also
            // reads as null.
            byte[] contents = query("SELECT contents FROM " + this.table + " WHERE id = ?",
                    result -> result.next() ? result.getBytes(1) : null, id);
            return contents == null || contents.length == 0 ? null : contents;
        } catch (SQLException e) {
            throw new StorageException("Could not load backpack " + id, e);
        }
    }

    @Override
    public synchronized void save(UUID id, String type, Holder holder, byte[] contents) throws StorageException {
        // One timestamp serves as updated and, on insert, as created.
        long now = this.clock.getAsLong();
        try {
            // A row inserted by lock with no contents already exists, so it takes one of the
            // update paths.
            if (!exists(id)) {
                update("INSERT INTO " + this.table + " (type, contents, updated, id, created, owner, owner_name)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                        type, contents, now, id, now, holder == null ? null : holder.id(),
                        holder == null ? null : holder.name());
            } else if (holder != null) {
                // a known holder takes the backpack, which clears any loss
                update("UPDATE " + this.table
                                + " SET type = ?, contents = ?, updated = ?, owner = ?, owner_name = ?, lost = 0 WHERE id = ?",
                        type, contents, now, holder.id(), holder.name(), id);
            } else {
                // With no holder only type and contents change; updated, owner and lost stay as
                // they were.
                update("UPDATE " + this.table + " SET type = ?, contents = ? WHERE id = ?", type, contents, id);
            }
        } catch (SQLException e) {
            throw new StorageException("Could not save backpack " + id, e);
        }
    }

    @Override
    public synchronized boolean lock(UUID id, String type) throws StorageException {
        long now = this.clock.getAsLong();
        // claims the backpack if it is free, already ours or abandoned
        try {
            // Succeeds when the row is unlocked, already locked by this server, or its lock is
            // older than LOCK_MILLIS. For example, at now = 1,000,000 a lock taken at 800,000 is
            // stale, since 800,000 < 820,000.
            if (update("UPDATE " + this.table
                            + " SET locked_by = ?, locked_at = ? WHERE id = ?"
                            + " AND (locked_by IS NULL OR locked_by = ? OR locked_at < ?)",
                    this.server, now, id, this.server, now - LOCK_MILLIS) > 0) {
                return true;
            }
            // held by another server
            if (exists(id)) {
                return false;
            }
        } catch (SQLException e) {
            throw new StorageException("Could not claim backpack " + id, e);
        }
        // not stored yet: insert it already claimed
        try {
            // Columns not listed take their defaults: owner stays null and lost is 0.
            update("INSERT INTO " + this.table
                            + " (id, type, contents, updated, created, locked_by, locked_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    id, type, NOTHING, now, now, this.server, now);
            return true;
        } catch (SQLException e) {
            // A failed insert counts as a lost race only if the row now exists. Otherwise the
            // original error is thrown, and any error from this check is dropped in its favour.
            try {
                // another server inserted it first
                if (exists(id)) {
                    return false;
                }
            } catch (SQLException ignored) {
            }
            throw new StorageException("Could not claim backpack " + id, e);
        }
    }

    @Override
    public synchronized void unlock(UUID id) throws StorageException {
        try {
            // Clears only a lock this server owns, so a backpack held elsewhere or not stored is
            // left unchanged.
            update("UPDATE " + this.table + " SET locked_by = NULL WHERE id = ? AND locked_by = ?",
                    id, this.server);
        } catch (SQLException e) {
            throw new StorageException("Could not release backpack " + id, e);
        }
    }

    /**
     * Marks everything this server holds as claimed just now.
     */
    @Override
    public synchronized void refreshLocks() throws StorageException {
        try {
            // Must run more often than every LOCK_MILLIS, or other servers may take these
            // backpacks over as abandoned.
            update("UPDATE " + this.table + " SET locked_at = ? WHERE locked_by = ?",
                    this.clock.getAsLong(), this.server);
        } catch (SQLException e) {
            throw new StorageException("Could not keep hold of the open backpacks", e);
        }
    }

    @Override
    public synchronized boolean hold(UUID id, Holder holder, int limit) throws StorageException {
        // Compared as text because bind stores UUIDs as strings.
        String holderId = holder.id().toString();
        try {
            // Succeeds at once if the backpack is not stored yet, or already belongs to this
            // holder and is not lost. A lost backpack with the same owner falls through, to be
            // counted and reclaimed.
            if (query("SELECT owner, lost FROM " + this.table + " WHERE id = ?",
                    result -> !result.next()
                            || (holderId.equals(result.getString(1)) && result.getLong(2) == 0), id)) {
                return true;
            }
            // Counts this holder's backpacks that are neither lost nor of the uncounted type. With
            // limit 3, three such backpacks refuse the claim, and two let it go ahead.
            if (query("SELECT COUNT(*) FROM " + this.table + " WHERE owner = ? AND type <> ? AND lost = 0",
                    result -> result.next() && result.getInt(1) >= limit, holderId, this.uncounted)) {
                return false;
            }
            // Taking the backpack clears its lost mark, so from now on it counts toward the new
            // holder's limit.
            update("UPDATE " + this.table + " SET owner = ?, owner_name = ?, lost = 0 WHERE id = ?",
                    holderId, holder.name(), id);
            return true;
        } catch (SQLException e) {
            throw new StorageException("Could not count the backpacks of " + holder.name(), e);
        }
    }

    @Override
    public synchronized void markLost(UUID id) throws StorageException {
        try {
            // The lost = 0 condition keeps the first loss time; marking it again changes nothing.
            update("UPDATE " + this.table + " SET lost = ? WHERE id = ? AND lost = 0",
                    this.clock.getAsLong(), id);
        } catch (SQLException e) {
            throw new StorageException("Could not note that backpack " + id + " was lost", e);
        }
    }

    @Override
    public synchronized List<Stored> listByHolder(String holderName) throws StorageException {
        try {
            // Name match ignores case, and the newest saves come first, capped at LIST_LIMIT rows.
            return query("SELECT id, type, updated, created, lost FROM " + this.table
                            + " WHERE LOWER(owner_name) = LOWER(?)"
                            + " ORDER BY updated DESC LIMIT " + LIST_LIMIT,
                    result -> {
                        List<Stored> stored = new ArrayList<>();
                        while (result.next()) {
                            stored.add(new Stored(UUID.fromString(result.getString(1)), result.getString(2),
                                    result.getLong(3), result.getLong(4), result.getLong(5)));
                        }
                        return stored;
                    }, holderName);
        } catch (SQLException | IllegalArgumentException e) {
            // IllegalArgumentException comes from UUID.fromString when a stored id is not a valid
            // UUID.
            throw new StorageException("Could not list the backpacks of " + holderName, e);
        }
    }

    @Override
    public synchronized int countSavedBefore(long before) throws StorageException {
        try {
            // With before = 1000 and the clock at 500,000, this counts rows saved before 1000 that
            // are not of the uncounted type and are unlocked or locked before 320,000.
            return query("SELECT COUNT(*)" + SAVED_BEFORE.formatted(this.table),
                    result -> result.next() ? result.getInt(1) : 0, savedBefore(before));
        } catch (SQLException e) {
            throw new StorageException("Could not count old backpacks", e);
        }
    }

    @Override
    public synchronized int deleteSavedBefore(long before) throws StorageException {
        try {
            // Returns the number of rows removed. It uses the same filter as countSavedBefore, so
            // a count then a delete agree unless rows change in between.
            return update("DELETE" + SAVED_BEFORE.formatted(this.table), savedBefore(before));
        } catch (SQLException e) {
            throw new StorageException("Could not delete old backpacks", e);
        }
    }

    private Object[] savedBefore(long before) {
        // The order must match the placeholders in SAVED_BEFORE.
        return new Object[]{before, this.uncounted, this.clock.getAsLong() - LOCK_MILLIS};
    }

    private boolean exists(UUID id) throws SQLException {
        // ResultSet::next is true exactly when a row with this id exists.
        return query("SELECT 1 FROM " + this.table + " WHERE id = ?", ResultSet::next, id);
    }

    private int update(String sql, Object... args) throws SQLException {
        // Each call prepares and closes its own statement on the shared connection.
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdate();
        }
    }

    /**
     * The reader must finish with the result before returning, since the set is closed right
     * after.
     */
    private <T> T query(String sql, RowReader<T> read, Object... args) throws SQLException {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, args);
            try (ResultSet result = statement.executeQuery()) {
                return read.read(result);
            }
        }
    }

    /**
     * Binds each argument with the setter for its type.
     */
    private static void bind(PreparedStatement statement, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            // JDBC parameter indexes start at 1.
            int index = i + 1;
            // Only these types can be bound. An Integer, for example, reaches the default branch
            // and throws, so numbers must be passed as long; null is bound as a null string.
            switch (args[i]) {
                case null -> statement.setString(index, null);
                case String text -> statement.setString(index, text);
                case UUID id -> statement.setString(index, id.toString());
                case Long number -> statement.setLong(index, number);
                case byte[] bytes -> statement.setBytes(index, bytes);
                default -> throw new IllegalStateException(
                        "No column type for " + args[i].getClass().getName());
            }
        }
    }


    @Override
    public synchronized void close() {
        // Lock release is best-effort: failures are ignored so the connection still closes.
        // Without an open connection nothing is released.
        if (this.connection != null) {
            // releases every backpack this server still holds
            try (PreparedStatement statement = this.connection.prepareStatement(
                    "UPDATE " + this.table + " SET locked_by = NULL WHERE locked_by = ?")) {
                statement.setString(1, this.server);
                statement.executeUpdate();
            } catch (SQLException ignored) {
            }
        }
        disconnect();
    }

    private void disconnect() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (SQLException ignored) {
            }
            // Cleared even if close failed, so the next connection() opens a fresh one.
            this.connection = null;
        }
    }

    private Connection connection() throws SQLException {
        // A cached connection that fails the validity check is dropped and replaced, e.g. after
        // the database restarted.
        if (this.connection == null || !this.connection.isValid(VALIDATION_TIMEOUT_SECONDS)) {
            disconnect();
            if (this.jdbc == null) {
                throw new SQLException("The " + this.name + " storage was not set up");
            }
            // Driver.connect returns null when the URL is not one the driver accepts.
            this.connection = this.jdbc.connect(this.url, this.properties);
            if (this.connection == null) {
                throw new SQLException("The " + this.name + " driver can't connect to " + this.url);
            }
        }
        return this.connection;
    }

    /**
     * Turns a query's ResultSet into a value. Its SQLException passes through query to the public
     * methods, which wrap it in a StorageException.
     */
    @FunctionalInterface
    private interface RowReader<T> {
        /**
         * @throws SQLException if this can't be read
         */
        T read(ResultSet result) throws SQLException;
    }
}
