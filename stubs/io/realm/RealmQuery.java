// Stand-in for Realm's RealmQuery (Realm's native library does not load on the JVM): filters a
// Realm's objects of one class by equality of numeric fields, read by reflection from the model's
// declared fields (e.g. "mRouteId").
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Long> values = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        fields.add(numericField(fieldName));
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : store.objects) {
            if (object.getClass() == clazz && matches(object)) {
                matches.add(clazz.cast(object));
            }
        }
        return new RealmResults<>(matches);
    }

    /** The first match in stored order, or null when nothing matches. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(RealmObject object) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                Number actual = (Number) fields.get(i).get(object);
                if (actual == null || actual.longValue() != values.get(i)) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field numericField(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                Class<?> type = field.getType();
                if (type != long.class && type != int.class && type != short.class && type != byte.class
                        && type != Long.class && type != Integer.class && type != Short.class
                        && type != Byte.class) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' of "
                            + clazz.getName() + " is not an integer field");
                }
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + clazz.getName());
    }
}
