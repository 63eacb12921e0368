/*
 * Callback through which a client delivers each computed location.
 */
package com.calvaza.location.epathmap;

public interface EpathLocationListener {
        /**
         * 定位接口回调
         *
         * @param epathLocation 当前位置
         */
        void onReceiveLocation(EpathLocation epathLocation);
}
