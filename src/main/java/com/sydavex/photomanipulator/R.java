package com.sydavex.photomanipulator;

public final class R {

    public static final class string {
        public static int app_name = 0x7f120027;

        private string() {
        }
    }

    private R() {
    }
}
