/*
 * Plain stand-in for the outside class com.karate.shotokan.Ki_Aaaaaaaaaa, which no registry here
 * serves and whose work its caller does not tell: it takes the activity and ki_a() does nothing.
 */
package com.karate.shotokan;

import android.app.Activity;

public class Ki_Aaaaaaaaaa {

    public Ki_Aaaaaaaaaa(Activity activity) {
    }

    public void ki_a() {
    }
}
