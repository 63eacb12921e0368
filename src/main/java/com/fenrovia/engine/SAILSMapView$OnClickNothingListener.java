package com.fenrovia.engine;

/**
 * onClick fires this when the point hits no region that is reported.
 */
public interface SAILSMapView$OnClickNothingListener {
    void onClick();
}
