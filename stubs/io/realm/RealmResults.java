/*
 * Stand-in for Realm Java's io.realm.RealmResults (see Realm.java): live results that always
 * show the store's current objects of one class, in the order they were added.
 */
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int index) {
        int left = index;
        for (RealmObject object : realm.objects) {
            if (clazz.isInstance(object) && left-- == 0) {
                return clazz.cast(object);
            }
        }
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        int size = 0;
        for (RealmObject object : realm.objects) {
            if (clazz.isInstance(object)) {
                size++;
            }
        }
        return size;
    }
}
