package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.calvaza.location.epathmap.utils.ParseClass;

/**
 * Ties a beacon, by its MAC address (column mac), to the project whose building it is in.
 */
@ParseClassName(ParseClass.BeaconMap)
public class BeaconMap extends ParseObject {

    public Project getProject() {
        return (Project) getParseObject("project");
    }
}
