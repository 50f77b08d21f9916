package com.tencent.mobileyybad;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int yybad_file_paths = 2131755010;
    }
}
