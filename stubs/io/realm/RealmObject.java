// Stand-in for Realm's RealmObject (Realm's native library does not load on the JVM): base of the
// stored models; serializable so a Realm can save its objects to its file.
package io.realm;

import java.io.Serializable;
import java.util.Iterator;

public abstract class RealmObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The store holding this object; null when it was never stored or has been deleted. */
    transient Realm.Store realmStore;

    /** Removes this object from its Realm; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not stored in a Realm or was already deleted");
        }
        realmStore.checkInTransaction();
        Iterator<RealmObject> it = realmStore.objects.iterator();
        while (it.hasNext()) {
            if (it.next() == this) {
                it.remove();
            }
        }
        realmStore = null;
    }
}
