package com.calvaza.location.epathmap;

import android.content.Context;

import com.parse.Parse;
import com.parse.ParseObject;
import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.Background;
import com.calvaza.location.epathmap.model.parse.BeaconMap;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.model.parse.Punch;
import com.calvaza.location.uploadlocation.DaemonEnv;
import com.calvaza.location.uploadlocation.impl.TraceServiceImpl;

/**
 * Starts the SDK: sets up Parse, keeps the application context and the app's row, and starts the
 * background trace service. Call initialize once, before any other class of the SDK is used.
 */
public class EpathLocationSDK {
    /**
     * The app's row (class App); null until initialize has run.
     */
    public static App app;
    public static Context context;
    /**
     * When false, EpathNavigation leaves out the maps marked isDebug.
     */
    public static boolean debug;
    /**
     * Map cloud that EpathClient, EpathNavigation and the trace service load buildings from.
     */
    public static String mapServerUrl = "https://cloud.indoor.example";

    /**
     * @param applicationId Parse application id
     * @param clientKey     Parse client key
     * @param serverUrl     Parse server URL, for example http://127.0.0.1:1337/parse/
     * @param appKey        objectId of this app's row in class App
     */
    public static void initialize(Context context, String applicationId, String clientKey, String serverUrl, String appKey) {
        EpathLocationSDK.context = context.getApplicationContext();
        ParseObject.registerSubclass(App.class);
        ParseObject.registerSubclass(Project.class);
        ParseObject.registerSubclass(Punch.class);
        ParseObject.registerSubclass(Background.class);
        ParseObject.registerSubclass(BeaconMap.class);
        Parse.initialize(new Parse.Configuration.Builder(EpathLocationSDK.context)
                .applicationId(applicationId)
                .clientKey(clientKey)
                .server(serverUrl)
                .build());
        // The row is not fetched: its relation query and pointers to it need only the objectId.
        app = ParseObject.createWithoutData(App.class, appKey);

        DaemonEnv.initialize(EpathLocationSDK.context, TraceServiceImpl.class);
        DaemonEnv.startServiceMayBind(TraceServiceImpl.class);
    }
}
