package com.vallerio.gongpingjia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
