/*
 * Builds one DataStore for a file name and offers a blocking update call. The constructor makes a
 * coroutine scope from a fresh Job, gives the file name, a ContextProvider and that scope to a
 * DataStoreHolderBase, then fills base.store under base.lock. That store is built from
 * shared-preferences migrations, a Migration run lazily on the IO dispatcher, and a Mutex.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class DataStoreHolder {

    public final String fileName;
    public final DataStore dataStore;
    public final ThreadLocal localState;
    public static final KProperty[] PROPERTIES;

    static {
        // A one-element array holding the reflective property reference for dataStore.
        PROPERTIES =
                new KProperty[] {
                        new PropertyReference(
                                DataStoreFactory.INSTANCE,
                                DataStoreHolder.class,
                                "dataStore",
                                "getDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;",
                                0
                        )
                };
    }

    public DataStoreHolder(final Context context, String fileName) {
        this.fileName = fileName;
        localState = new ThreadLocal();
        ContextProvider manager = new ContextProvider(4, this);
        DefaultDispatcher defaultDispatcher = CoroutineDispatchers.DEFAULT;
        Defaults ioContext = Defaults.LOGGER;
        Job job = new Job();
        CoroutineScope scope = CoroutineScopes.create(Util.plus(ioContext, job));

        DataStoreHolderBase base = new DataStoreHolderBase(
                fileName,
                manager,
                scope
        );

        // The store is created once, under the holder's lock
        DataStore tmp = base.store;
        // Double-checked locking: the unlocked read skips base.lock once a store exists, and the
        // second check under the lock stops two threads from both building a store.
        if (tmp == null) {
            synchronized (base.lock) {
                if (base.store == null) {
                    Context applicationContext = context.getApplicationContext();
                    List sharedPrefsMigrations = (List) manager.migrations(applicationContext);
                    Migration migration = new Migration(applicationContext, 0, base);
                    Object uninitialized = Lazy2.UNINITIALIZED;
                    CoroutineContext ioDispatcher = Dispatchers.IO;
                    Continuation function2 = new Continuation(0, migration);
                    Lazy2 delegate = new Lazy2(ioDispatcher, function2);
                    Object unset = DataStore.UNSET;
                    Mutex mutex = new Mutex();
                    List messagesDataStore = CoroutineScopes.produce(
                            new CoroutineBlock(sharedPrefsMigrations, null, 3)
                    );
                    FlowCollector collector = new FlowCollector(delegate, messagesDataStore, mutex, scope);
                    DataStore v2 = new DataStore(20, collector);
                    base.store = new DataStore(20, v2);
                }
                tmp = base.store;
                // getClass() throws NullPointerException if the store is still null, so dataStore
                // is never assigned null.
                tmp.getClass();
            }
        }
        this.dataStore = tmp;
    }

    /**
     * Runs the update block, blocking the calling thread until it completes.
     */
    public final void updateData(Callback transform) {
        // runBlocking holds the calling thread until the block ends, so the caller stalls for the
        // whole update.
        Unit try_lock = (Unit) Coroutines.runBlocking(
                new CoroutineBlock(this, transform, null, 6)
        );
    }
}
