/*
 * Holds app-wide constants: an image host prefix, a debug flag, codes for the shape of an HTTP
 * reply, web-service result codes, image cache folder names and size limits, a network error
 * message and a DEALER_DATA key.
 */
package com.vallerio.gongpingjia.cc;

/**
 * CC：常量定义类，里面定义了系统中需要用到的一些常量
 * 
 */
public class Const {

    /**
     * Ends in a slash, so a relative path can be appended directly.
     */
    public static final String IMG_DOMAIN = "http://images.example/";

    /**
     * 是不是调试模式
     */
    public final static boolean IS_DEBUG = true;

    /**
     * HTTP 返回值是字段类型
     */
    public final static int HTTP_TYPE_MSG = 1;
    /**
     * HTTP 返回值是Map类型
     */
    public final static int HTTP_TYPE_MAP = 2;
    /**
     * HTTP 返回值是List<Map>类型
     */
    public final static int HTTP_TYPE_LIST = 3;
    /**
     * HTTP 返回值是其它类型
     */
    public final static int HTTP_TYPE_OHTER = 4;
    /**
     * 返回的值是键值对及数组
     */
    public final static int HTTP_TYPE_MAP_AND_LIST = 5;

    /**
     * webservice 返回成功
     */
    public final static String WS_SUCCESS = "600";
    /**
     * webservice 返回失败
     */
    public final static String WS_FAIL = "0";

    /**
     * 文件名
     */
    public static final String DIR_NAME = "gongpingjia_img";

    public static final String CACHE_DIR = "cache";

    /**
     * 一次清理多张图片
     */
    public static final int SIMPLE_CLEAR_CACHE_NUM = 500;

    /**
     * 最小可用
     */
    public static final int MIN_AVAILABLE_CACHE_SIZE = 1024 * 1024 * 10;// 10MB

    /**
     * 最大使用空间
     */
    public static final int MAX_CACHE_SIZE = 1024 * 1024 * 500;// 500MB

    /**
     * Shown to the user when the network connection fails; it asks them to check the network
     * settings.
     */
    public static final String ERROR_NOT_CONNECT_MSG = "网络连接失败，请检查一下网络设置";

    public static final String DEALER_DATA = "DEALER_DATA";
}
