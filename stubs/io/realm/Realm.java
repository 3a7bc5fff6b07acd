// Stand-in for Realm (its native library does not load on the JVM): objects are kept in memory per
// database file (the configuration's name under the app's files dir), shared by every Realm of
// that file, and saved to the file with Java serialization on commitTransaction. A file is read
// when first opened; the memory copy is dropped and reread whenever the file is gone (a new
// Robolectric test has a fresh files dir while static state survives).
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context appContext;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (appContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before Realm.getInstance");
        }
        File file = new File(appContext.getFilesDir(), configuration.getRealmFileName());
        String path = file.getAbsolutePath();
        Store store = STORES.get(path);
        if (store == null || (!file.exists() && !store.inTransaction)) {
            store = Store.load(file, configuration.shouldDeleteRealmIfMigrationNeeded());
            STORES.put(path, store);
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        store.inTransaction = true;
    }

    /** Ends the write transaction and saves every object to the file. */
    public void commitTransaction() {
        store.checkInTransaction();
        store.save();
        store.inTransaction = false;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Makes a new object with the class's no-arg constructor and stores it; only inside a write transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        store.checkInTransaction();
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        ((RealmObject) object).realmStore = store;
        store.objects.add(object);
        return object;
    }

    /** The objects of one database file. */
    static final class Store {
        final File file;
        final List<RealmObject> objects = new ArrayList<>();
        boolean inTransaction;

        private Store(File file) {
            this.file = file;
        }

        void checkInTransaction() {
            if (!inTransaction) {
                throw new IllegalStateException("Changing a Realm is only allowed inside a write transaction");
            }
        }

        /** Reads the file if it exists; an unreadable one is deleted when allowed, else an error. */
        static Store load(File file, boolean deleteIfUnreadable) {
            Store store = new Store(file);
            if (!file.exists()) {
                return store;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                for (Object item : (List<?>) in.readObject()) {
                    RealmObject object = (RealmObject) item;
                    object.realmStore = store;
                    store.objects.add(object);
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                if (!deleteIfUnreadable) {
                    throw new IllegalStateException("Cannot read Realm file " + file, e);
                }
                for (RealmObject object : store.objects) {
                    object.realmStore = null;
                }
                store.objects.clear();
                file.delete();
            }
            return store;
        }

        void save() {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(new ArrayList<>(objects));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write Realm file " + file, e);
            }
        }
    }
}
