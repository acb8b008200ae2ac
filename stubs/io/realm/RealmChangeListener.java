/*
 * Stand-in for Realm Java's io.realm.RealmChangeListener (see Realm.java): told after each commit.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
