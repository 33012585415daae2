package com.renlalia.hon_un.resources;

public final class R {
    public static final class xml {
        public static final int file_paths = 0x7f0d0000;
    }
    public static final class style {
        public static final int NotificationText = 0x7f0b00b5;
    }
    public static final class string {       
        public static final int app_name = 0x7f0a001f;
    }
    public static final class layout {
        public static final int innocashmain = 0x7f090020;
    }
    public static final class id {
        public static final int webview = 0x7f07009a;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f060054;
        public static final int pns_icon = 0x7f06009f;
        public static final int silhouette_icon = 0x7f0600a0;
    }
}
