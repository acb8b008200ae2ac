/*
 * Stand-in for Realm Java's io.realm.RealmObject (see Realm.java): an object of the store,
 * removed from it by deleteFromRealm.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public void deleteFromRealm() {
        realm.objects.remove(this);
        realm = null;
    }
}
