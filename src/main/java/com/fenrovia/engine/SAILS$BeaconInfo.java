package com.fenrovia.engine;

class SAILS$BeaconInfo {
    final int beaconId;
    final int modelCode;
    final double x;
    final double y;
    final String label;
    final float offsetX;
    final float offsetY;

    /**
     * Model names "MN-S01" map to 1 and "MN-P01" to 2, ignoring case, and any other name maps to
     * 0. Offsets are narrowed to float.
     */
    SAILS$BeaconInfo(int id, String modelName, double posX, double posY, String fnLabel, double dX, double dY) {
        this.beaconId = id;
        if (modelName.equalsIgnoreCase("MN-S01")) {
            this.modelCode = 1;
        } else if (modelName.equalsIgnoreCase("MN-P01")) {
            this.modelCode = 2;
        } else {
            this.modelCode = 0;
        }

        this.x = posX;
        this.y = posY;
        this.label = fnLabel;
        this.offsetX = (float) dX;
        this.offsetY = (float) dY;
    }
}
