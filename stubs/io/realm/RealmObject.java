/*
 * Stand-in for Realm Java's io.realm.RealmObject (see Realm.java): an object of the store,
 * removed from it by deleteFromRealm, after which it is no longer valid.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public void deleteFromRealm() {
        realm.objects.remove(this);
        realm = null;
    }

    public boolean isValid() {
        return realm != null;
    }
}
