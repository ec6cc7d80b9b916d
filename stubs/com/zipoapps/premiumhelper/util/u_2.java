package com.zipoapps.premiumhelper.util;

/**
 * Stand-in for the ad SDK's result type (see ads.AdManager): c_2 is a success and carries the ad
 * view; b_2 is the failure that the stand-in answers with.
 */
public abstract class u_2 {

    public static final class c_2 extends u_2 {
        private final Object value;

        public c_2(Object value) {
            this.value = value;
        }

        public Object a() {
            return value;
        }
    }

    public static final class b_2 extends u_2 {
    }
}
