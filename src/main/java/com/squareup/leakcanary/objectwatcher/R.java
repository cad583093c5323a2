package com.squareup.leakcanary.objectwatcher;

public final class R {

    private R() {}

    public static final class bool {
        public static final int leak_canary_watcher_auto_install = 0x7f030009;

        private bool() {}
    }
}
