package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.model.bean.BackgroundData;

/**
 * Callback that receives each BackgroundData delivered as a background location.
 */
public interface EpathLocationBackgroundListener {
    void onReceiveBackGroundLocation(BackgroundData data);
}
