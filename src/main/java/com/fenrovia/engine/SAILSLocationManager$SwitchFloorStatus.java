package com.fenrovia.engine;

/**
 * Floor-transition state reported by getSwitchFloorStatus; NO_FLOOR_CHANGE is the initial value.
 */
public enum SAILSLocationManager$SwitchFloorStatus
{
    ON_ESCALATOR_UP, ON_ESCALATOR_DOWN, ON_STAIR_UP, ON_STAIR_DOWN, ON_ELEVATOR_UP, ON_ELEVATOR_DOWN, NO_FLOOR_CHANGE
}
