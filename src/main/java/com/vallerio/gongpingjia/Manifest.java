/*
 * Declares the custom permission name used for the Baidu location service.
 */
package com.vallerio.gongpingjia;

public final class Manifest {
    public static final class permission {

        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
