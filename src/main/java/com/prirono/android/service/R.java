package com.prirono.android.service;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020002;
    }
    public static final class layout {
        public static final int main=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
