package com.tencent.rdelivery.reshub;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131558428; // 对应应用名称资源
    }

    public static final class style {
        private style() {}

        public static int Common_Dialog = 2131624107;
    }
}
