package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudBuildingTest {

    @Test
    public void loadsTheBuildingFromTheCloudAndAnswersFloorQueries() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RuntimeEnvironment.getApplication()));
        assertEquals("Sample Mall", sails.getBuildingName());
        assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());
        assertEquals(Arrays.asList(1, 2), sails.getFloorNumberList());
        assertEquals("Upper", sails.getFloorDescription("2"));
        System.out.println("REGIONS " + sails.getLocationRegionList("1").size() + " " + sails.getLocationRegionList("2").size());
        System.out.println("FORMAT " + sails.getMapFormat("1"));
        System.out.println("BEACONS " + sails.getBLEBeaconList());
        System.out.println("UUID " + sails.getLocationRegionByUUID("cafe-2f").label);
    }
}
