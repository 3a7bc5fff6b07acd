// Stand-in for Realm's RealmResults (Realm's native library does not load on the JVM): the
// objects a query matched, in stored order (the live objects, as a fixed list).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
