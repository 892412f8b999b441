package com.baidu.carlife.sdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131034127;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131492865;
    }
}
