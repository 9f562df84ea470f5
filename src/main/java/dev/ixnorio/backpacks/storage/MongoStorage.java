/*
 * Keeps backpack contents, ownership and cross-server locks in one MongoDB collection, keyed by
 * the backpack UUID as a string. Every operation goes through backPacks(), which connects on first
 * use and again after a disconnect, so init is meant to run first to check the name, the driver,
 * the address and login, and to build the owner indexes. All public methods synchronize on the
 * instance, which guards the lazily set client and collection fields. Locks carry the claiming
 * server's clock; refreshLocks keeps them fresh, while unlock and close release them. The same
 * three-minute expiry decides which old backpacks the count and delete of saved-before may touch.
 */
package dev.ixnorio.backpacks.storage;

import com.mongodb.ConnectionString;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;

/**
 * Backpacks stored in a MongoDB collection, one document per backpack.
 *
 * <p>A server claims a backpack by writing its own id into the document's
 * lock fields in a single upsert; another server finding the lock taken gets
 * a duplicate key and is refused. A lock not refreshed for three minutes
 * counts as expired, so a server that crashed holding a backpack does not
 * keep it forever.</p>
 */
public final class MongoStorage implements BackPackStorage {

    /** A driver class, looked up at init to check the driver is there. */
    private static final String DRIVER = "com.mongodb.client.MongoClient";

    /** MongoDB's default port. */
    private static final int PORT = 27017;

    /** Seconds to wait for a server to be found or connected to. */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    /** Seconds to wait for an answer to a request. */
    private static final int READ_TIMEOUT_SECONDS = 30;

    /** The field names of the stored documents. */
    private static final String ID = "_id";
    /**
     * Compared with uncounted both when counting toward a holder's limit and when picking old
     * backpacks.
     */
    private static final String TYPE = "type";
    private static final String CONTENTS = "contents";
    private static final String UPDATED = "updated";
    private static final String CREATED = "created";
    private static final String OWNER = "owner";
    private static final String OWNER_NAME = "owner_name";
    /**
     * Lower-cased with Locale.ROOT on write and on lookup, so listByHolder finds a holder whatever
     * case is typed.
     */
    private static final String OWNER_NAME_LOWER = "owner_name_lower";
    /**
     * Zero while the backpack is not lost, otherwise the time markLost first stamped.
     */
    private static final String LOST = "lost";
    /**
     * The server id of the lock holder, or null once released; LOCKED_AT is that server's clock at
     * the claim or the last refresh.
     */
    private static final String LOCKED_BY = "locked_by";
    private static final String LOCKED_AT = "locked_at";

    /**
     * Writes that create the document when it is missing.
     *
     * <p>{@code $setOnInsert} fields are only written when the upsert
     * <em>creates</em> the document, and are ignored when it finds one.</p>
     */
    private static final UpdateOptions UPSERT = new UpdateOptions().upsert(true);

    private final String uri;

    private final String database;

    private final String collection;

    /** The backpack type that does not count toward a holder's limit. */
    private final String uncounted;

    /** A random id that marks the locks this server holds. */
    private final String server = UUID.randomUUID().toString();

    /** Milliseconds of right now; a field so a test can make time stand still. */
    LongSupplier clock = System::currentTimeMillis;

    /**
     * Both stay null until backPacks() first connects, and disconnect resets them together.
     */
    private MongoClient client;

    private MongoCollection<Document> backPacks;

    public MongoStorage(String uri, String database, String collection, String uncounted) {
        this.uri = uri;
        this.database = database;
        this.collection = collection;
        this.uncounted = uncounted;
    }

    public static MongoStorage mongodb(String host, int port, String database, String username, String password,
                                       String collection, String uncounted) {
        return new MongoStorage(uri(host, port, username, password), database, collection, uncounted);
    }

    /** The connection string: the host as given if it already is one, otherwise built from the parts. */
    static String uri(String host, int port, String username, String password) {
        // A full connection string is used as it is, ignoring port, username and password.
        if (host.startsWith("mongodb://") || host.startsWith("mongodb+srv://")) {
            return host;
        }
        // An empty username leaves out the whole login part, password included. Port 0 falls back
        // to the default, so host h with port 0 gives h:27017.
        String login = username.isEmpty() ? "" : escape(username) + ":" + escape(password) + "@";
        return "mongodb://" + login + host + ":" + (port == 0 ? PORT : port);
    }

    /** Percent-encodes a user name or password for the connection string, spaces as {@code %20}. */
    private static String escape(String text) {
        // URLEncoder writes spaces as '+', hence the replace. A literal '+' was already encoded as
        // %2B before the replace runs, so only spaces change: 'a b' becomes 'a%20b'.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public String name() {
        return "MongoDB";
    }

    @Override
    public synchronized void init() throws StorageException {
        // Checked before any connection is made, so a bad name fails without network access.
        if (!SqlStorage.TABLE_NAME.matcher(collection).matches()) {
            throw new StorageException("Collection name '" + collection + "' may only contain letters, digits and underscores");
        }
        try {
            // Class.forName resolves through this class's own loader, so the driver is found only
            // if that loader can see it.
            Class.forName(DRIVER);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new StorageException("Could not load the MongoDB driver", e);
        }
        try {
            // Connects. IllegalArgumentException covers a connection string that ConnectionString
            // rejects.
            MongoCollection<Document> documents = backPacks();
            // A wrong address or login fails here rather than on first use.
            client.getDatabase(database).runCommand(new Document("ping", 1));
            // These indexes back the owner count in hold and the name lookup in listByHolder.
            documents.createIndex(new Document(OWNER, 1));
            documents.createIndex(new Document(OWNER_NAME_LOWER, 1));
        } catch (MongoException | IllegalArgumentException e) {
            // Drops the half-made client so the next call builds a fresh one instead of reusing
            // the failed setup.
            disconnect();
            throw new StorageException("Could not set up the MongoDB database", e);
        }
    }

    @Override
    public synchronized byte[] load(UUID id) throws StorageException {
        try {
            Document found = backPacks().find(Filters.eq(ID, id.toString()))
                    .projection(Projections.include(CONTENTS)).first();
            // A document that lock created before any save has zero-length contents. Both that and
            // a missing document read as null, meaning nothing is stored.
            Binary contents = found == null ? null : found.get(CONTENTS, Binary.class);
            return contents == null || contents.length() == 0 ? null : contents.getData();
        } catch (MongoException e) {
            throw new StorageException("Could not load backpack " + id, e);
        }
    }

    @Override
    public synchronized void save(UUID id, String type, Holder holder, byte[] contents) throws StorageException {
        long now = clock.getAsLong();
        Bson update;
        // With a holder, the owner fields are set, lost is cleared and updated moves to now.
        // Without one, only type and contents change on an existing document, so its owner, lost
        // mark and updated time stay as they were; updated is written only when the upsert creates
        // the document.
        if (holder != null) {
            update = Updates.combine(
                    Updates.set(TYPE, type),
                    Updates.set(CONTENTS, new Binary(contents)),
                    Updates.set(UPDATED, now),
                    held(holder),
                    Updates.setOnInsert(CREATED, now)
            );
        } else {
            update = Updates.combine(
                    Updates.set(TYPE, type),
                    Updates.set(CONTENTS, new Binary(contents)),
                    Updates.setOnInsert(UPDATED, now),
                    Updates.setOnInsert(CREATED, now),
                    Updates.setOnInsert(LOST, 0L)
            );
        }
        try {
            // The upsert means a backpack saved for the first time gets its document here, with
            // created set to now.
            backPacks().updateOne(Filters.eq(ID, id.toString()), update, UPSERT);
        } catch (MongoException e) {
            throw new StorageException("Could not save backpack " + id, e);
        }
    }

    /** Records the holder as the owner and clears the lost mark. */
    private static Bson held(Holder holder) {
        return Updates.combine(
                Updates.set(OWNER, holder.id().toString()),
                Updates.set(OWNER_NAME, holder.name()),
                Updates.set(OWNER_NAME_LOWER, holder.name().toLowerCase(Locale.ROOT)),
                Updates.set(LOST, 0L)
        );
    }

    /**
     * Claims the backpack for this server if it is unlocked, already ours, or
     * its lock is older than three minutes; creates the document if it is
     * missing.
     *
     * <p>If another server holds it, the upsert hits the existing id and fails
     * with a duplicate key, and the claim is refused. Any other failure is
     * thrown.</p>
     */
    @Override
    public synchronized boolean lock(UUID id, String type) throws StorageException {
        long now = clock.getAsLong();
        try {
            // eq null also matches a document that never had the field. With now at 1,000,000, a
            // lock stamped 819,999 by another server has expired, since it is below 820,000, and
            // is taken over; one stamped 820,000 still stands. The stamps come from each server's
            // own clock, so the expiry depends on the servers' clocks agreeing.
            backPacks().updateOne(
                    Filters.and(
                            Filters.eq(ID, id.toString()),
                            Filters.or(
                                    Filters.eq(LOCKED_BY, null),
                                    Filters.eq(LOCKED_BY, server),
                                    Filters.lt(LOCKED_AT, now - SqlStorage.LOCK_MILLIS)
                            )
                    ),
                    Updates.combine(
                            Updates.set(LOCKED_BY, server),
                            Updates.set(LOCKED_AT, now),
                            // Only written when the upsert creates the document.
                            Updates.setOnInsert(TYPE, type),
                            Updates.setOnInsert(CONTENTS, new Binary(new byte[0])),
                            Updates.setOnInsert(UPDATED, now),
                            Updates.setOnInsert(CREATED, now),
                            Updates.setOnInsert(LOST, 0L)
                    ),
                    UPSERT);
            return true;
        } catch (MongoWriteException e) {
            // A missing document is inserted under the filter's id. An existing one that the
            // filter rejected makes that insert collide on _id, and this duplicate key is the only
            // refusal.
            if (e.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                return false;
            }
            throw new StorageException("Could not claim backpack " + id, e);
        } catch (MongoException e) {
            throw new StorageException("Could not claim backpack " + id, e);
        }
    }

    @Override
    public synchronized void unlock(UUID id) throws StorageException {
        try {
            // Filtering on our id leaves alone a lock another server took over after ours expired.
            backPacks().updateOne(
                    Filters.and(Filters.eq(ID, id.toString()), Filters.eq(LOCKED_BY, server)),
                    Updates.set(LOCKED_BY, null));
        } catch (MongoException e) {
            throw new StorageException("Could not release backpack " + id, e);
        }
    }

    @Override
    public synchronized void refreshLocks() throws StorageException {
        // Keeps every lock this server holds from expiring.
        try {
            // Stamps every lock with one reading of this server's clock. Unless this runs more
            // often than every three minutes, other servers may take the bags over.
            backPacks().updateMany(Filters.eq(LOCKED_BY, server), Updates.set(LOCKED_AT, clock.getAsLong()));
        } catch (MongoException e) {
            throw new StorageException("Could not keep hold of the open backpacks", e);
        }
    }

    /**
     * Makes the holder the owner of the backpack, unless that would take them
     * to more than {@code limit} counted backpacks that are not lost.
     */
    @Override
    public synchronized boolean hold(UUID id, Holder holder, int limit) throws StorageException {
        String holderId = holder.id().toString();
        try {
            Document found = backPacks().find(Filters.eq(ID, id.toString()))
                    .projection(Projections.include(OWNER, LOST)).first();
            // && binds tighter than ||, so this returns early when there is no document, or when
            // this holder owns it and it is not lost. Nothing is written in either case. A lost
            // backpack owned by the same holder goes on to the count, because reclaiming it adds
            // one to the counted total.
            if (found == null || holderId.equals(found.getString(OWNER)) && number(found, LOST) == 0) {
                return true; // not stored yet, or already held by this holder
            }
            // Lost backpacks and those of the uncounted type are not counted. With limit 3 and
            // three counted backpacks held, 3 >= 3 refuses; with two, the claim goes ahead.
            if (backPacks().countDocuments(Filters.and(
                    Filters.eq(OWNER, holderId),
                    Filters.ne(TYPE, uncounted),
                    Filters.eq(LOST, 0L))) >= limit) {
                return false;
            }
            // No upsert here, since the document was just found; held also clears any lost mark.
            backPacks().updateOne(Filters.eq(ID, id.toString()), held(holder));
            return true;
        } catch (MongoException e) {
            throw new StorageException("Could not count the backpacks of " + holder.name(), e);
        }
    }

    @Override
    public synchronized void markLost(UUID id) throws StorageException {
        try {
            backPacks().updateOne(
                    Filters.and(Filters.eq(ID, id.toString()), Filters.eq(LOST, 0L)),
                    Updates.set(LOST, clock.getAsLong()));
        } catch (MongoException e) {
            throw new StorageException("Could not note that backpack " + id + " was lost", e);
        }
    }

    @Override
    public synchronized List<Stored> listByHolder(String holderName) throws StorageException {
        try {
            List<Stored> stored = new ArrayList<>();
            // Leaves out contents to keep the listing light, returns the newest first and stops at
            // 900 entries.
            for (MongoCursor<Document> cursor = backPacks().find(Filters.eq(OWNER_NAME_LOWER, holderName.toLowerCase(Locale.ROOT)))
                    .projection(Projections.exclude(CONTENTS))
                    .sort(Sorts.descending(UPDATED))
                    .limit(SqlStorage.LIST_LIMIT)
                    .iterator(); cursor.hasNext(); ) {
                Document found = cursor.next();
                stored.add(new Stored(
                        UUID.fromString(found.getString(ID)),
                        found.getString(TYPE),
                        number(found, UPDATED),
                        number(found, CREATED),
                        number(found, LOST)));
            }
            return stored;
        } catch (MongoException | IllegalArgumentException | ClassCastException e) {
            throw new StorageException("Could not list the backpacks of " + holderName, e);
        }
    }

    @Override
    public synchronized int countSavedBefore(long before) throws StorageException {
        try {
            // toIntExact throws past Integer.MAX_VALUE, which is reported as a StorageException
            // instead of a wrapped count.
            return Math.toIntExact(backPacks().countDocuments(savedBefore(before)));
        } catch (MongoException | ArithmeticException e) {
            throw new StorageException("Could not count old backpacks", e);
        }
    }

    @Override
    public synchronized int deleteSavedBefore(long before) throws StorageException {
        try {
            // Same filter as the count, so a count taken just before previews what this deletes.
            return Math.toIntExact(backPacks().deleteMany(savedBefore(before)).getDeletedCount());
        } catch (MongoException | ArithmeticException e) {
            throw new StorageException("Could not delete old backpacks", e);
        }
    }

    /**
     * Backpacks last saved before the given time that are not of the uncounted
     * type and are either unlocked or hold an expired lock.
     */
    private Bson savedBefore(long before) {
        // Leaves out backpacks another server may still have open. With the clock at 1,000,000, a
        // document locked at 900,000 is kept, while one locked at 800,000 counts as abandoned.
        return Filters.and(
                Filters.lt(UPDATED, before),
                Filters.ne(TYPE, uncounted),
                Filters.or(
                        Filters.eq(LOCKED_BY, null),
                        Filters.lt(LOCKED_AT, clock.getAsLong() - SqlStorage.LOCK_MILLIS)
                ));
    }

    /** A number, whichever BSON number it comes back as. */
    private static long number(Document document, String field) {
        // A number may come back as Int32, Int64 or Double. A missing or non-numeric field reads
        // as 0, which for LOST means not lost.
        return document.get(field) instanceof Number number ? number.longValue() : 0L;
    }

    @Override
    public synchronized void close() {
        // Let go of ours, so the server coming up behind us finds the bags free
        // instead of waiting out the timeout for them.
        if (backPacks != null) {
            try {
                // Errors are ignored so the client is still closed; any lock left behind expires
                // after three minutes.
                backPacks.updateMany(Filters.eq(LOCKED_BY, server), Updates.set(LOCKED_BY, null));
            } catch (MongoException ignored) {
            }
        }
        disconnect();
    }

    private void disconnect() {
        // Does nothing when not connected; afterwards the next backPacks() call connects anew.
        if (client != null) {
            client.close();
            client = null;
            backPacks = null;
        }
    }

    private MongoCollection<Document> backPacks() {
        // Every caller holds the instance lock, so two threads cannot build two clients.
        if (this.backPacks == null) {
            MongoClientSettings settings = MongoClientSettings.builder()
                    // Short timeouts, so an unreachable server fails quickly.
                    .applyToClusterSettings(cluster -> cluster.serverSelectionTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    .applyToSocketSettings(socket -> socket.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    .applyConnectionString(new ConnectionString(uri))
                    .build();
            // Creating the client does not wait for the server, which is why init pings to surface
            // a wrong address or login early.
            this.client = MongoClients.create(settings);
            this.backPacks = client.getDatabase(database).getCollection(collection);
        }
        return this.backPacks;
    }
}
