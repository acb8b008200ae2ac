/*
 * Gives callers one shared controller whose reads and writes all go to Realm's default instance: a
 * query for every stored post, and a delete of all posts in one transaction.
 */
package com.norvirix.free.realm;

import android.content.Context;

import com.norvirix.free.model.ItemSave;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The app's one post store: every caller gets the default Realm, which MyApplication opens.
 */
public class RController {
    private static RController instance;

    public static RController with(Context context) {
        if (instance == null) {
            instance = new RController();
        }
        return instance;
    }

    /**
     * Returns null until with has run at least once in the process.
     */
    public static RController getInstance() {
        return instance;
    }

    public Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    public RealmResults<ItemSave> getAllItemSave() {
        // The results are live, so a holder such as the main list or a test's waitFor sees posts
        // as they are added or removed.
        return getRealm().where(ItemSave.class).findAll();
    }

    public void clearAll() {
        Realm realm = getRealm();
        // Realm refuses deletes outside a write transaction.
        realm.beginTransaction();
        realm.delete(ItemSave.class);
        realm.commitTransaction();
    }
}
