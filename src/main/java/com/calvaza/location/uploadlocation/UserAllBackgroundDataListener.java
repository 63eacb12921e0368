package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.utils.IpsException;

import java.util.List;

/**
 * Receives one page of a device's background history, or the error that stopped it.
 */
public interface UserAllBackgroundDataListener {
    void onSuccess(List<BackgroundData> list);

    void onError(IpsException e);
}
