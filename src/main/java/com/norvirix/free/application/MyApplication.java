/*
 * Stores the running Application in a static field and starts Realm once per process, before any
 * activity or service can reach for either.
 */
package com.norvirix.free.application;

import android.app.Application;

import io.realm.Realm;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
