import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.ClientFixture;
import com.calvaza.location.epathmap.EpathClient;
import com.calvaza.location.epathmap.EpathLocation;
import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.EpathNavigation;
import com.calvaza.location.epathmap.model.bean.UserToTargetData;
import com.calvaza.location.epathmap.model.parse.Project;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app's part, with Robolectric as the Android host. example/run.sh starts
 * the Parse server and the map cloud stand-in, adds the app's row and the sample project to the
 * server, and runs this with MAP_CLOUD_URL, EXAMPLE_APP_KEY and EXAMPLE_PROJECT_ID set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h240dp-xhdpi")
public class SampleApp {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The phone: network and Bluetooth permissions granted, Bluetooth on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ClientFixture.bleOn();

        // 1. Start the SDK on the Parse server, with the map cloud as its setting.
        EpathLocationSDK.mapServerUrl = System.getenv("MAP_CLOUD_URL");
        EpathLocationSDK.initialize(activity, ParseBackend.APP_ID, ParseBackend.CLIENT_KEY, ParseBackend.URL,
                System.getenv("EXAMPLE_APP_KEY"));
        String projectId = System.getenv("EXAMPLE_PROJECT_ID");

        // 2. Locate in the project. The phone hears the ground floor's beacons as it does in the Bakery.
        List<EpathLocation> locations = new CopyOnWriteArrayList<>();
        EpathClient client = new EpathClient(activity, projectId, "example-user");
        client.registerLocationListener(locations::add);
        client.start();
        ClientFixture.until(30000, 50, () -> {
            ClientFixture.advertise(-86, -69, -88);
            return !locations.isEmpty();
        });
        client.stop();
        EpathLocation location = locations.get(0);
        System.out.println("location: floor " + location.getFloor() + " (" + location.getFloorDescription()
                + "), in the map: " + location.isInThisMap() + ", nearest region: " + location.getNearLocationRegion());

        // 3. Route to the Cafe on the upper floor, once the map is loaded and the phone located.
        EpathNavigation navigation = new EpathNavigation(activity, projectId);
        navigation.registerUserToTargetLocationListener(e -> System.out.println("navigation error " + e.getCode()));
        ArrayList<String> targets = new ArrayList<>(Arrays.asList("cafe-2f"));
        ClientFixture.until(20000, 50, () -> navigation.setTargetId(targets).get(0).getErrorCode() != 4);
        for (UserToTargetData data : navigation.setTargetId(targets))
            System.out.println("target: " + data.getTargetId() + " " + data.getTarget() + " on floor " + data.getTargetFloor());
        ClientFixture.until(30000, 50, () -> {
            ClientFixture.advertise(-86, -69, -88);
            return navigation.startRouting().get(0).isSuccess();
        });
        for (UserToTargetData data : navigation.startRouting())
            System.out.println("route: " + (data.isSuccess() ? data.getTarget() + " on floor " + data.getTargetFloor()
                    + ", " + data.getToTargetDistance() + " m from floor " + data.getLocationFloor() + " near "
                    + data.getNearLocationRegionName() + " in " + data.getBuildingName()
                    : data.getTargetId() + " error " + data.getErrorCode() + " " + data.getErrorMessage()));
        navigation.stopNavigation();

        // 4. Draw the Cafe's floor with the route from the nearest region into a PNG.
        Project project = EpathLocationSDK.app.getProjects().getQuery().get(projectId);
        SAILS sails = new SAILS(activity);
        sails.setServerURL(EpathLocationSDK.mapServerUrl);
        boolean[] loaded = new boolean[1];
        sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String message) {
                loaded[0] = true;
            }

            @Override
            public void onFailed(String message) {
                System.out.println("map not loaded: " + message);
            }
        });
        ClientFixture.until(20000, 50, () -> loaded[0]);
        SAILSMapView mapView = new SAILSMapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        mapView.setSAILSEngine(sails);
        LocationRegion cafe = sails.getLocationRegionByUUID("cafe-2f");
        PathRoutingManager routing = mapView.getRoutingManager();
        routing.setStartRegion(sails.findRegionByLabel(location.getNearLocationRegion()).get(0));
        routing.setTargetRegion(cafe);
        routing.enableHandler();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        mapView.loadFloorMap(cafe.getFloorName());
        mapView.autoSetMapZoomAndView();
        // The view redraws its floor after 250 ms of real time.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        File png = new File("target/example/route-floor-" + cafe.getFloorName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("map of floor " + cafe.getFloorName() + " with the route (" + routing.getPathDistance()
                + " m): " + png);
    }
}
