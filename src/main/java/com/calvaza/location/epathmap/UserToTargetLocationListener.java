/*
 * Receives EpathNavigation's asynchronous errors, each an InitNavErrorException built from a
 * number and a text.
 */
package com.calvaza.location.epathmap;

import com.calvaza.location.epathmap.model.bean.InitNavErrorException;

/**
 * 用户与目标点位置关系监听
 */

public interface UserToTargetLocationListener {
    void onError(InitNavErrorException error);
}
