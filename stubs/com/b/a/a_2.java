/*
 * Stand-in for the outside shell library's set-up call, com.b.a.a_2 (obfuscated; no registry
 * serves it). The app calls it once with its Application.
 */
package com.b.a;

import android.content.Context;

public final class a_2 {

    /** The stand-in's shells need nothing of the application, so this only accepts it. */
    public static void a(Context context) {
    }
}
