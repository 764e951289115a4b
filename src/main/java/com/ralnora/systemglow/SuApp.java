package com.ralnora.systemglow;

import com.b.a.a_2;
import com.b.a.d;

public class SuApp extends d.b {

    @Override
    public void onCreate() {
        super.onCreate();

        // configure the shell library
        d.a(8);

        d.a(false);

        a_2.a(this);
    }
}
