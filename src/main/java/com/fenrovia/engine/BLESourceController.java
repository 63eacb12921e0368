package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * NOTE: this class is for internal use by SAILS.
 * <p/>
 */
class BLESourceController {

    public TextView infoView = null;
    /**
     * Static, so the flush delay is shared by every controller's batch handlers.
     */
    static long scanDelay = 50;
    private static final String TAG = "BLESourceController";
    private static final float smoothingFactor = 0.5f;
    private static final boolean verbose = true;

    SAILSLocationManager locationManager;

    // device models that use a continuous legacy scan instead of the on/off scan cycle
    private String[] excludedModels = {"GT-I950", "HTC One", "SM-G900", "X920", "901e", "F1f"};
    BluetoothAdapter bluetoothAdapter = null;

    //BLE support
    private boolean hasBle = false;
    boolean scanning = false;
    private boolean pushEnabled = false;

    private boolean fpUpdating = false;
    boolean triUpdating = false;

    private long lastFpScanTime;
    private long lastTriScanTime;
    private List<BeaconSample> fpBacking = new ArrayList<>();
    List<BeaconSample> fpList = Collections.synchronizedList(fpBacking);
    private List<BeaconSample> triBacking = new ArrayList<>();
    List<BeaconSample> triList = Collections.synchronizedList(triBacking);
    private List<Beacon> pushBacking = Collections.synchronizedList(new ArrayList<Beacon>());
    List<Beacon> pushList = Collections.synchronizedList(new ArrayList<Beacon>());
    List<List<BeaconSample>> triGroups = new ArrayList<>();

    //legacy scanner
    private BLESourceController.LegacyScanHandler legacyScanner = new LegacyScanHandler(this);
    private BLESourceController.LegacyScanControl legacyControl = new LegacyScanControl(this);
    //lollipop+ scanner
    private BLESourceController.LollipopScanHandler lollipopScanner = new LollipopScanHandler(this);
    BLESourceController.BatchScanHandler batchScanner = new BatchScanHandler(this);
    private BLESourceController.BatchFlushHandler batchFlushHandler = new BatchFlushHandler(this);
    private BLESourceController.FpSampleHandler fpHandler = new FpSampleHandler(this);
    private BLESourceController.TriSampleHandler triHandler = new TriSampleHandler(this);

    //Scan callbacks
    BluetoothAdapter.LeScanCallback legacyCallback = null;
    ScanCallback scanCallback = null;

    BluetoothLeScanner leScanner = null;
    ScanSettings scanSettings = null;

    //update
    BLESourceController.OnSourceUpdateCallback updateCallback = null;

    boolean retryEnable = true;

    SAILS.OnBLEScanCallback bleScanCallback = null;

    long lastBeaconTime = System.currentTimeMillis();


    void setBleScanCallback(SAILS.OnBLEScanCallback callback) {
        bleScanCallback = callback;
    }

    void setUpdateCallback(BLESourceController.OnSourceUpdateCallback callback) {
        updateCallback = callback;
    }

    /**
     * Polls every 500 ms until the adapter reports disabled, then calls enable() and hands over to
     * awaitEnabled.
     */
    Runnable awaitDisabled = new Runnable() {
        public void run() {
            if (bluetoothAdapter == null) {
                return;
            }
            if (bluetoothAdapter.isEnabled()) {
                Handler asyncDisabled = new Handler();
                asyncDisabled.postDelayed(awaitDisabled, 500);
            } else {
                bluetoothAdapter.enable();
                Handler asyncEnabled = new Handler();
                asyncEnabled.postDelayed(awaitEnabled, 500);
            }
        }
    };

    Runnable awaitEnabled = new Runnable() {
        public void run() {
            if (bluetoothAdapter == null) {
                return;
            }
            if (bluetoothAdapter.isEnabled()) {
                // The adapter and scanner are fetched again after the power cycle, before the
                // reset callback fires.
                bluetoothAdapter = ((BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (resetFinishCallback != null) {
                    resetFinishCallback.onFinishReset();
                }
            } else {
                Handler asyncEnabled = new Handler();
                asyncEnabled.postDelayed(awaitEnabled, 500);
            }
        }
    };

    SAILS.OnResetFinishCallback resetFinishCallback = null;

    /**
     * Returns false when there is no adapter, either because BLE is missing or the adapter was
     * never fetched. The no-argument Handler binds to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    boolean resetBluetooth(SAILS.OnResetFinishCallback callback) {
        if (bluetoothAdapter == null) {
            return false;
        }
        bluetoothAdapter.disable();
        resetFinishCallback = callback;
        Handler asyncDisabled = new Handler();
        asyncDisabled.postDelayed(awaitDisabled, 500);
        return true;
    }

    static long completedSeq = 0;
    static long nextSeq = 0;
    /**
     * restartRequested cancels a pending enable-retry. enableRequested limits enable() to one call
     * per retry sequence.
     */
    boolean
            restartRequested = false,
            enableRequested = false;

    @TargetApi(18)
    BLESourceController(SAILSLocationManager manager) {
        this.locationManager = manager;

        if (manager.context.getPackageManager() != null) {
            hasBle = manager.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (!hasBle) {
            return;
        }

        // Only reached when the BLE system feature is present. Otherwise the adapter and both
        // callbacks stay null, and startScanning and stopScanning return early.
        final BluetoothManager btman = (BluetoothManager) manager.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btman.getAdapter();

        // setup legacy callback
        if ((android.os.Build.VERSION.SDK_INT < 21) && (android.os.Build.VERSION.SDK_INT >= 18)) {
            // API 18–20 path. Each result is handed to a new thread so the scan callback returns
            // at once.
            legacyCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    new Thread(new Runnable() {
                        public void run() {
                            processScanRecord(device, rssi, scanRecord);
                            if (bleScanCallback != null) {
                                bleScanCallback.onLeScan(device, rssi);
                            }
                        }
                    }).start();
                }
            };
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // API 21+ scans with no filters in low-latency mode.
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanCallback = new ScanCallback() {
                @Override
                @TargetApi(21)
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                @TargetApi(21)
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            processScanRecord(result.getDevice(), result.getRssi(),
                                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                            if (bleScanCallback != null) {
                                bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                            }
                        }

                    });
                    thread.start();
                }

                @TargetApi(21)
                public void onScanFailed(int errorCode) {
                    // The error code is forwarded first. Codes outside the four logged ones are
                    // only forwarded.
                    if (manager.scanFailCallback != null) {
                        manager.scanFailCallback.onScanFailCallback(errorCode);
                    }
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                        Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                        Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    }
                }
            };

        }
    }

    void stopScanning() {
        // Cleared so the next enable attempt after a later startScanning may call enable() again.
        enableRequested = false;
        restartRequested = true;
        if (!hasBle || (android.os.Build.VERSION.SDK_INT < 18)) {
            return;
        }
        // Every scanner and sampler is stopped regardless of which one was started. Each stop call
        // checks for a null adapter, scanner or callback.
        if (scanning) {
            legacyScanner.stopLegacyCycle();
            legacyControl.stopLegacyScan();
            lollipopScanner.stopLollipopCycle();
            batchFlushHandler.stop();
            batchScanner.stopBatchScan();
            if (locationManager.hasModeFlag(SAILS.BLE_GFP_IMU) || locationManager.hasModeFlag(SAILS.BLE_IMU)) {
                fpHandler.stopSampling();
            }
            if (locationManager.hasModeFlag(SAILS.BLE_GFP) || locationManager.hasModeFlag(SAILS.BLE_ONLY)) {
                triHandler.stopTriSampling();
            }
            if (locationManager.hasModeFlag(SAILS.BLE_ADVERTISING))
                pushEnabled = false;

            scanning = false;
        }
    }


    void startScanning() {
        if (!hasBle || (android.os.Build.VERSION.SDK_INT < 18)) {
            return;
        }
        if (!scanning) {
            if (!bluetoothAdapter.isEnabled() && retryEnable) {
                // Only a stop after this point cancels the retry below.
                restartRequested = false;
                Handler asyncEnabled = new Handler();
                asyncEnabled.postDelayed(new Runnable() {
                    public void run() {
                        // stopScanning sets restartRequested. If it is set when this retry fires,
                        // the retry clears the flag and returns without restarting.
                        if (restartRequested) {
                            restartRequested = false;
                            return;
                        }
                        // The adapter and LE scanner are fetched again because the enable happened
                        // after they were obtained.
                        bluetoothAdapter = ((BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            leScanner = bluetoothAdapter.getBluetoothLeScanner();
                        }
                        retryEnable = true;
                        scanning = false;
                        Log.d("sails_bt", "enablesource");
                        // If the adapter is still disabled, this schedules another 1000 ms retry.
                        // enable() is not called again because enableRequested stays true until
                        // stopScanning clears it.
                        startScanning();
                    }
                }, 1000);
                Handler asyncEnabled2 = new Handler();
                asyncEnabled2.postDelayed(new Runnable() {
                    public void run() {
                        // Makes sure only one enable() call is issued across retries.
                        if (enableRequested) {
                            return;
                        }
                        bluetoothAdapter.enable();
                        enableRequested = true;
                    }
                }, 200);
                return;
            }
            boolean useLegacyScanner = false;
            for (int i = 0; i < excludedModels.length; i++) {
                // This is a substring match, so any model name containing one of these entries
                // uses the continuous legacy scan.
                if (Build.MODEL.contains(excludedModels[i])) {
                    useLegacyScanner = true;
                }
            }
            // Lists are emptied so samples from an earlier scanning session do not carry into this
            // one.
            fpList.clear();
            triList.clear();
            triGroups.clear();
            pushBacking.clear();
            if ((android.os.Build.VERSION.SDK_INT >= 18) && (android.os.Build.VERSION.SDK_INT < 21)) {
                if (useLegacyScanner) {
                    legacyControl.startLegacyScan();
                } else {
                    legacyScanner.startLegacyCycle();
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 21) {

                if (bluetoothAdapter != null) {
                    bluetoothAdapter.isOffloadedFilteringSupported();
                }

                batchScanner.startBatchScan();

            }

            if (locationManager.hasModeFlag(SAILS.BLE_GFP_IMU) || locationManager.hasModeFlag(SAILS.BLE_IMU)) {
                // The first sampling tick comes after 100 ms. Later ticks use the handler's own
                // interval: 100 ms for fingerprints and 20 ms for triangulation.
                fpHandler.startSampling(100);
            }
            if (locationManager.hasModeFlag(SAILS.BLE_GFP) || locationManager.hasModeFlag(SAILS.BLE_ONLY)) {
                locationManager.triLocator.initialized = false;
                triHandler.startTriSampling(100);
            }
            if (locationManager.hasModeFlag(SAILS.BLE_ADVERTISING))
                pushEnabled = true;

            scanning = true;
            fpUpdating = false;
            triUpdating = false;
            lastFpScanTime = System.currentTimeMillis();
            lastTriScanTime = System.currentTimeMillis();
        }
    }


    /**
     * Pushing both timestamps 2000 ms ahead postpones the next update start. Fingerprint updates
     * restart after 5000 ms (3000 + 2000). Triangulation updates restart 4000 ms (2000 + 2000)
     * after the timestamp, once a new beacon is added.
     */
    void deferUpdates() {
        lastFpScanTime = System.currentTimeMillis() + 2000;
        lastTriScanTime = System.currentTimeMillis() + 2000;
        fpUpdating = false;
        triUpdating = false;
    }

    /**
     * Runs on a new thread for every scan result, so several calls can overlap. The shared lists
     * are synchronized lists for that reason. When hasUuidFilter is set, only records whose uuid2
     * maps to true in locationManager.uuidSet get their fields filled.
     */
    final void processScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {

        Beacon beacon = new Beacon();

        if (!locationManager.hasUuidFilter) {
            beacon.timestamp = System.currentTimeMillis();
            beacon.id = Beacon.addressToKey(device.getAddress());
            beacon.rssi = rssi;
            beacon.name = device.getName();
            beacon.mac = device.getAddress();

            //apple iBeacons
            if (scanRecord != null && scanRecord.length >= 30
                    && HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
                // Byte ranges used: 0..9 for uuid1 (including the matched prefix), 9..25 for uuid2
                // (16 bytes), 25..27 for major, 27..29 for minor and 29 for tx. The length check
                // of at least 30 keeps index 29 inside the array.
                String uuid1 = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 0, 9));
                String uuid2 = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 9, 25));
                String major = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 25, 27));
                String minor = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 27, 29));
                int tx = 0;
                try {
                    // The tx byte is read as 0..255 and shifted down by 256. For example, byte
                    // 0xC5 gives "C5", which is 197, and 197 - 256 gives -59.
                    tx = Integer.parseInt(HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
                } catch (NumberFormatException e) {
                    Log.e("SAILS", e.toString());
                }
                Beacon.BeaconIdentity btag = new Beacon.BeaconIdentity(uuid1, uuid2, major, minor, tx);

                beacon.identity = new Beacon.BeaconRecord(btag, (byte) (tx & 7));
            }
            //CUSTOM MAC ENTRIES
            if (beacon.mac.substring(0, 10).equalsIgnoreCase("B4:AB:2C:F")) {
                // Any device whose address starts with this 10-character prefix (case-insensitive)
                // gets this fixed identity with level 100. This replaces an identity parsed from
                // its scan record.
                beacon.identity = new Beacon.BeaconRecord(new Beacon.BeaconIdentity("1234FF4C000215", "00000000", "000", "000", 10));
                ((Beacon.BeaconRecord) beacon.identity).level = 100;
            }

        } else {

            if (scanRecord != null && scanRecord.length >= 30
                    && HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 3, 9)).equals("1AFF4C000215")) {
                String uuid1 = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 0, 9));
                String uuid2 = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 9, 25));
                Boolean uuidOkay = locationManager.uuidSet.get(uuid2);
                if (uuidOkay == null || !uuidOkay) {
                    return;
                }
                String major = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 25, 27));
                String minor = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 27, 29));

                // Not wrapped in a try because bytesToHex only produces hex digits, so this parse
                // cannot fail.
                int tx = Integer.parseInt(HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;

                //build the mac address from the UUID and major and minor
                String addr = uuid2.substring(0, 2) + ":" + uuid2.substring(2, 4) +
                        ":" + major.substring(0, 2) + ":" + major.substring(2, 4) +
                        ":" + minor.substring(0, 2) + ":" + minor.substring(2, 4);

                // The key is built from a synthetic address: the first two bytes of uuid2, then
                // major, then minor. For example, uuid2 "ABCD…", major "0001" and minor "0203"
                // give "AB:CD:00:01:02:03".
                beacon.id = ApKey.bssidToLong(addr);
                beacon.rssi = rssi;
                beacon.name = device.getName();
                beacon.mac = addr;
                beacon.timestamp = System.currentTimeMillis();
                beacon.identity = new Beacon.BeaconIdentity(uuid1, uuid2, major, minor, tx);

            } else {
                // Not an iBeacon: under the UUID filter it has no key, so it goes nowhere.
                return;
            }
        }


        if (locationManager.hasModeFlag(SAILS.BLE_GFP_IMU) || locationManager.hasModeFlag(SAILS.BLE_IMU)) {
            updateFpList(beacon);
        }

        if (locationManager.hasModeFlag(SAILS.BLE_GFP) || locationManager.hasModeFlag(SAILS.BLE_ONLY)) {
            updateTriList(beacon);
        }
        {
            // The list is kept sorted by Beacon.BeaconComparator. A beacon already present is left
            // unchanged, whatever the mode flags are.
            int index = Collections.binarySearch(pushList, beacon, new Beacon.BeaconComparator());
            if (index < 0) {
                pushList.add(-index - 1, beacon);
            }
        }

        if (locationManager.hasModeFlag(SAILS.BLE_ADVERTISING)) {
            int index = Collections.binarySearch(pushBacking, beacon, new Beacon.BeaconComparator());
            if (index < 0) {
                pushBacking.add(-index - 1, beacon);
            } else {
                // interval is the time since this beacon was last seen, measured before timestamp
                // is overwritten.
                pushBacking.get(index).interval = System.currentTimeMillis() - pushBacking.get(index).timestamp;
                pushBacking.get(index).timestamp = (System.currentTimeMillis());
                // Equal-weight blend of the stored and new RSSI. For example, stored -70 and new
                // -60 give -65.
                double smoothedValue = smoothingFactor * pushBacking.get(index).rssi + (smoothingFactor) * rssi;
                pushBacking.get(index).rssi = smoothedValue;
            }
            if (updateCallback != null && pushEnabled) {
                List<Beacon> pushCopy = Collections.synchronizedList(new ArrayList<Beacon>());
                // Entries are passed through clone() while holding pushBacking's lock, so the
                // callback never iterates the live list.
                synchronized (pushBacking) {
                    for (Beacon testBeacon : pushBacking) {
                        pushCopy.add(testBeacon.clone());
                    }
                }
                updateCallback.OnPUSHScanUpdated(pushCopy);
            }
        }

    }

    /**
     * Once fpUpdating is set, this returns true without any further calls. Only startScanning and
     * deferUpdates clear it. OnUpdateBegin fires once per transition, after more than 3000 ms
     * since lastFpScanTime.
     */
    final boolean startUpdateIfDue() {
        if (fpUpdating) {
            return true;
        }

        if ((System.currentTimeMillis() - lastFpScanTime) > 3000) {
            fpUpdating = true;
            if ((updateCallback != null)) {
                updateCallback.OnUpdateBegin();
            }
            return true;
        }
        return false;
    }

    private void updateFpList(Beacon beacon) {
        startUpdateIfDue();

        BeaconSample sample = new BeaconSample(beacon);

        synchronized (fpList) {
            int index = Collections.binarySearch(fpList, sample, new BeaconSample.RankComparator());
            if (index >= 0) {
                fpList.get(index).setRawValue(beacon.rssi);
                lastBeaconTime = System.currentTimeMillis();
            } else {
                //currently not in the list and will need to be added
                int mapIndex = Collections.binarySearch(locationManager.initialFloorMap.beacons, beacon, new Beacon.BeaconComparator());
                if (mapIndex >= 0) {
                    // lastBeaconTime advances only for beacons known to the floor map.
                    // FpSampleHandler restarts the scan when it has not advanced for 3 s.
                    lastBeaconTime = System.currentTimeMillis();
                    BeaconSample sampleToAdd = new BeaconSample(locationManager.initialFloorMap.beacons.get(mapIndex));
                    sampleToAdd.setRawValue(beacon.rssi);
                    synchronized (fpList) {
                        // -index - 1 is the insertion point from the first search. With index =
                        // -3, the sample goes in at position 2, which keeps fpList sorted.
                        fpList.add(-index - 1, sampleToAdd);
                    }
                }
            }
        }
    }

    void updateTriList(Beacon beacon) {
        if (!triUpdating && (System.currentTimeMillis() - lastTriScanTime) > 2000) {
            triUpdating = true;
            if ((updateCallback != null)) {
                updateCallback.OnUpdateBegin();
            }
        }
        BeaconSample sample = new BeaconSample(beacon);

        synchronized (triList) {
            int index = Collections.binarySearch(triList, sample, new BeaconSample.RankComparator());

            if (index >= 0) {
                triList.get(index).setRawValue(beacon.rssi);

            } else {
                //currently not in the list and will need to be added
                int mapIndex = Collections.binarySearch(locationManager.initialFloorMap.bleBeacons, beacon, new Beacon.BeaconComparator());
                if (mapIndex >= 0) {
                    BeaconSample sampleToAdd = new BeaconSample(locationManager.initialFloorMap.bleBeacons.get(mapIndex));
                    sampleToAdd.setRawValue(beacon.rssi);
                    synchronized (triList) {
                        triList.add(-index - 1, sampleToAdd);
                    }
                    // lastTriScanTime moves only when a new beacon joins triList. Updates to existing
                    // entries do not delay the next update start.
                    lastTriScanTime = System.currentTimeMillis();
                }
            }
        }

    }

    final void restartScan() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (scanning) {
                // The batch scan stops now and restarts 300 ms later, but only if scanning is
                // still set when the delay ends.
                batchScanner.stopBatchScan();
            }
            Handler asyncEnabled = new Handler();
            asyncEnabled.postDelayed(new Runnable() {
                public void run() {
                    if (scanning) {
                        batchScanner.startBatchScan();
                    }
                }
            }, 300);
        }
    }


    @TargetApi(18)
    private static class LegacyScanHandler extends Handler {
        final BLESourceController controller;
        //weak reference to the controller
        WeakReference<BLESourceController> controllerRef;
        //boolean state of runnable
        boolean running = false;
        boolean scanOn = false;
        /**
         * Legacy cycle: 638 ms scanning, then 100 ms idle, for a 738 ms period. The first tick
         * comes 100 ms after start.
         */
        int onDurationMs = 638;
        int offDurationMs = 100;

        void startLegacyCycle() {
            running = true;
            scheduleMessage(100);
        }


        void stopLegacyCycle() {
            running = false;
            if ((controller.bluetoothAdapter != null) && (controller.legacyCallback != null)) {
                controller.bluetoothAdapter.stopLeScan(controller.legacyCallback);
            }
        }

        LegacyScanHandler(BLESourceController controller) {
            this.controller = controller;
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            BLESourceController controllerObj = controllerRef.get();
            if (controllerObj != null) {
                if (!scanOn) {
                    //check adapter and callback are not null
                    if ((controllerObj.bluetoothAdapter != null) &&
                            (controller.legacyCallback != null) &&
                            (controller.bluetoothAdapter.isEnabled())) {
                        controllerObj.bluetoothAdapter.startLeScan(controller.legacyCallback);
                    }
                    scanOn = true;
                    scheduleMessage(onDurationMs);
                } else {
                    //check adapter and callback are not null
                    if ((controllerObj.bluetoothAdapter != null) &&
                            (controller.legacyCallback != null) &&
                            (controller.bluetoothAdapter.isEnabled())) {
                        controllerObj.bluetoothAdapter.stopLeScan(controller.legacyCallback);
                    }
                    scanOn = false;
                    scheduleMessage(offDurationMs);
                }
            }
        }

        public void scheduleMessage(long delay) {
            // Removing message 0 first keeps at most one pending tick. Repeated scheduling resets
            // the delay instead of stacking ticks.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }


    @TargetApi(18)
    private static class LegacyScanControl {
        final BLESourceController controller;

        LegacyScanControl(BLESourceController controller) {
            this.controller = controller;
        }


        void startLegacyScan() {
            if ((controller.bluetoothAdapter != null) &&
                    (controller.legacyCallback != null) &&
                    (controller.bluetoothAdapter.isEnabled())) {
                controller.bluetoothAdapter.startLeScan(controller.legacyCallback);
            }

        }


        void stopLegacyScan() {
            if ((controller.bluetoothAdapter != null) &&
                    (controller.legacyCallback != null) &&
                    (controller.bluetoothAdapter.isEnabled())) {
                controller.bluetoothAdapter.stopLeScan(controller.legacyCallback);
            }
        }
    }


    //****************************************
    // Lollipop
    //****************************************

    @TargetApi(21)
    private static class LollipopScanHandler extends Handler {
        final BLESourceController controller;
        //weak reference to the controller
        WeakReference<BLESourceController> controllerRef;
        //boolean state of runnable
        boolean running = false;
        boolean scanOn = false;
        /**
         * Cycle: 5000 ms scanning, then 600 ms idle.
         */
        int onDurationMs = 5000;
        int offDurationMs = 600;

        void startLollipopCycle() {
            running = true;
            scheduleMessage(100);
        }


        void stopLollipopCycle() {
            running = false;
            if ((controller.leScanner != null) &&
                    (controller.scanCallback != null) &&
                    (controller.bluetoothAdapter.isEnabled())) {
                controller.leScanner.stopScan(controller.scanCallback);
            }
        }

        LollipopScanHandler(BLESourceController controller) {
            this.controller = controller;
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            BLESourceController controllerObj = controllerRef.get();
            if (controllerObj != null) {
                if (!scanOn) {
                    //check adapter and callback are not null
                    if ((controllerObj.leScanner != null) &&
                            (controller.scanCallback != null) &&
                            (controllerObj.bluetoothAdapter.isEnabled())) {
                        controllerObj.leScanner.startScan(null, controller.scanSettings, controller.scanCallback);
                    }
                    scanOn = true;
                    scheduleMessage(onDurationMs);
                } else {
                    //check adapter and callback are not null
                    if ((controllerObj.leScanner != null) &&
                            (controller.scanCallback != null) &&
                            (controllerObj.bluetoothAdapter.isEnabled())) {
                        controllerObj.leScanner.stopScan(controller.scanCallback);
                    }
                    scanOn = false;
                    scheduleMessage(offDurationMs);
                }
            }
        }

        public void scheduleMessage(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }

    @TargetApi(21)
    private static class BatchScanHandler extends Handler {
        boolean running = false;
        final BLESourceController controller;
        //weak reference to the controller
        WeakReference<BLESourceController> controllerRef;

        void startBatchScan() {
            if ((controller.leScanner != null) &&
                    (controller.scanCallback != null) &&
                    (controller.bluetoothAdapter.isEnabled())) {
                controller.leScanner.startScan(null, controller.scanSettings, controller.scanCallback);
            }
            running = true;
        }


        void stopBatchScan() {
            if ((controller.leScanner != null) &&
                    (controller.scanCallback != null) &&
                    (controller.bluetoothAdapter.isEnabled())) {
                controller.leScanner.stopScan(controller.scanCallback);
            }
            running = false;
        }

        BatchScanHandler(BLESourceController controller) {
            this.controller = controller;
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // While running, each tick flushes the scanner's pending results and reschedules after
            // scanDelay.
            if (!running) return;
            BLESourceController controllerObj = controllerRef.get();
            if (controllerObj != null) {
                if (controllerObj.leScanner != null && controller.scanCallback != null) {
                    controllerObj.leScanner.flushPendingScanResults(controller.scanCallback);
                }
            }
            scheduleFlush(scanDelay);
        }

        public void scheduleFlush(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }


    @TargetApi(21)
    private static class SequencedScanRunnable implements Runnable {
        final BLESourceController controller;

        SequencedScanRunnable(BLESourceController controller, ScanResult result) {
            this.controller = controller;
            startTime = System.currentTimeMillis();
            seq = nextSeq;
            nextSeq++;
            // The result is rebuilt from its device, record, RSSI and timestamp before the
            // runnable is queued.
            this.result = new ScanResult(result.getDevice(), result.getScanRecord(), result.getRssi(), result.getTimestampNanos());
        }

        private long startTime;
        /**
         * Sequence numbers are static, so they are shared by every controller. Each runnable takes
         * the next value from nextSeq when it is constructed. run() then spins in 10 ms sleeps
         * until completedSeq reaches that value, so results are processed in construction order.
         */
        private final long seq;
        final private ScanResult result;

        @TargetApi(21)
        public void run() {
            // wait until all earlier results have been processed
            while (completedSeq != seq) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The age is measured on the elapsedRealtimeNanos clock, the same one the scan
            // timestamp uses. Results 500,000,000 ns (0.5 s) old or older are skipped here; the
            // flush handler accepts exactly 0.5 s.
            long timeDiff = (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos());
            if (timeDiff < 500000000) {
                controller.processScanRecord(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                if (controller.bleScanCallback != null) {
                    controller.bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                }
            }
            // This must run even when the result was skipped as too old. Otherwise completedSeq
            // never reaches the next runnable's seq, and that runnable and all later ones wait
            // forever.
            completedSeq++;
        }
    }

    @TargetApi(21)
    private static class BatchFlushHandler extends Handler {
        boolean running = false;
        private final WeakReference<BLESourceController> controllerRef;
        boolean flushing = false;
        final BLESourceController controller;

        public boolean isRunning() {
            return flushing;
        }

        public void start() {
            flushing = true;
            running = true;
            scheduleMessage(100);
        }

        public void stop() {
            flushing = false;
            running = false;
        }

        final Map<String, ScanResult> pendingResults = new HashMap<String, ScanResult>();

        public void addResult(ScanResult result) {
            synchronized (pendingResults) {
                // Keyed by device address, so between two flushes only the latest result per
                // device survives. Earlier results from the same device are overwritten.
                pendingResults.put(result.getDevice().getAddress(), result);
            }
        }

        BatchFlushHandler(BLESourceController controller) {
            this.controller = controller;
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            final BLESourceController controllerObj = controllerRef.get();
            final List<ScanResult> list;

            if (controllerObj != null) {
                synchronized (pendingResults) {
                    // The pending map is copied and cleared under its lock, so results added
                    // during processing go to the next flush. Processing then runs on its own
                    // thread, keeping handler ticks short.
                    list = new ArrayList<ScanResult>(pendingResults.values());
                    pendingResults.clear();
                    controllerObj.leScanner.flushPendingScanResults(controller.scanCallback);
                }
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        Iterator<ScanResult> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            ScanResult result = iterator.next();
                            long timeDiff = (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos());
                            // Results 500 ms old or older at processing time are dropped, so a
                            // slow flush thread does not feed stale RSSI into the lists.
                            if (timeDiff <= 500000000) {
                                controllerObj.processScanRecord(result.getDevice(), result.getRssi(),
                                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                                if (controllerObj.bleScanCallback != null) {
                                    controllerObj.bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                                }
                            }
                        }
                    }
                });
                thread.start();
            }
            // The handler reschedules itself every scanDelay ms (50 by default) until stop()
            // clears running. The static scanDelay is shared with BatchScanHandler.
            scheduleMessage(scanDelay);
        }

        public void scheduleMessage(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    static class FpSampleHandler extends Handler {
        private WeakReference<BLESourceController> controllerRef = null;
        int intervalMs = 100;
        private boolean sampling = false;
        static int staleMs = 5000;
        static int logIntervalMs = 1000;
        long lastLogTime = 0;

        FpSampleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        public void startSampling(int intervalMs) {
            sampling = true;
            scheduleMessage(intervalMs);
        }

        public void stopSampling() {
            sampling = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!sampling) return;
            BLESourceController controllerObj = controllerRef.get();
            if (controllerObj != null) {

            /*restart the scan procedure if there is  no beacon scanned in last 3 sec*/
                if (System.currentTimeMillis() - controllerObj.lastBeaconTime > 3000) {
                    // The timer is reset here, so a restart happens at most once every 3 s while
                    // no known beacon is seen.
                    Log.d("SAILS", "restart BLE scan procedure since there is no beacon scanned!");
                    controllerObj.lastBeaconTime = System.currentTimeMillis();
                    controllerObj.restartScan();
                }


                BeaconSample sample;
                final List<BeaconSample> list = Collections.synchronizedList(new ArrayList<BeaconSample>());
                synchronized (controllerObj.fpList) {
                    for (Iterator<BeaconSample> iterator = controllerObj.fpList.iterator(); iterator.hasNext(); /**/ ) {
                        sample = iterator.next();
                        sample.smooth();
                        if ((System.currentTimeMillis() - sample.getTimestamp()) > staleMs) {
                            // stale samples are dropped
                            sample.clearRaw();
                        } else {
                            list.add(sample);
                        }
                    }
                    // The rebuilt list keeps the iteration order of the old one, so fpList stays
                    // ordered by BeaconSample.RankComparator. updateFpList relies on that order
                    // for its binary search. Samples older than staleMs (5000 ms) get clearRaw()
                    // and are left out of the new list.
                    controllerObj.fpList = list;
                }
                if (controllerObj.updateCallback != null) {
                    if ((controllerObj.infoView != null) && (controllerObj.infoView.getVisibility() != View.INVISIBLE)) {
                        final List<BeaconSample> infoList = Collections.synchronizedList(new ArrayList<BeaconSample>(list));
                        // The info line shows the previous log time, captured before it may be
                        // updated below.
                        final long logTime = lastLogTime;
                        ((Activity) controllerObj.locationManager.context).runOnUiThread(new Runnable() {
                            public void run() {
                                String infoLine = "\r\n";
                                for (BeaconSample infoSample : infoList) {
                                    infoLine = infoLine + Long.toString(infoSample.beacon.id) + " , " +
                                            infoSample.beacon.mac + " , " +
                                            Integer.toString((int) infoSample.getSmoothedValue()) + " , " +
                                            Long.toString(infoSample.beacon.interval) + "\r\n";
                                }
                                infoLine = infoLine + Long.toString(logTime);
                                controllerObj.infoView.setText(infoLine);
                            }
                        });
                    }
                    if ((System.currentTimeMillis() - lastLogTime) > logIntervalMs) {
                        lastLogTime = System.currentTimeMillis();
                        final List<BeaconSample> logList = Collections.synchronizedList(new ArrayList<BeaconSample>());
                        synchronized (controllerObj.fpList) {
                            for (BeaconSample newSample : controllerObj.fpList) {
                                logList.add(newSample.copy());
                            }
                        }
                        synchronized (logList) {
                            // Ordered by smoothed value, largest first.
                            Collections.sort(logList,
                                    new Comparator<BeaconSample>() {
                                        public int compare(BeaconSample w1, BeaconSample w2) {
                                            if (w1.getSmoothedValue() == w2.getSmoothedValue()) {
                                                return 0;
                                            } else if (w1.getSmoothedValue() > w2.getSmoothedValue()) {
                                                return -1;
                                            } else {
                                                return 1;
                                            }
                                        }
                                    });
                        }
                        // Until the update is due, the sorted snapshot goes to
                        // BeaconPositioner.locateSimple instead of the callback. Once it is due,
                        // the callback is skipped while sensorsPaused is set.
                        if (controllerObj.startUpdateIfDue()) {
                            if (!controllerObj.locationManager.sensorsPaused) {
                                controllerObj.updateCallback.OnFPScanUpdated(logList);
                            }
                        } else {
                            BeaconPositioner.locateSimple(controllerObj.locationManager.initialFloorMap, logList);
                        }
                    }
                }
            }
            scheduleMessage(intervalMs);
        }

        public void scheduleMessage(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }


    static final class HexCodec {

        private static final int TABLE_SIZE = 0x80;
        private static final int RADIX = 16;
        private static final byte[] DECODE_TABLE;
        private static final char[] ENCODE_TABLE;

        static {
            DECODE_TABLE = new byte[TABLE_SIZE];

            for (int i = 0; i < TABLE_SIZE; i++) {
                DECODE_TABLE[i] = -1;
            }

            for (int i = '9'; i >= '0'; i--) {
                DECODE_TABLE[i] = (byte) (i - '0');
            }

            for (int i = 'F'; i >= 'A'; i--) {
                DECODE_TABLE[i] = (byte) (i - 'A' + 0xA);
            }

            for (int i = 'f'; i >= 'a'; i--) {
                DECODE_TABLE[i] = (byte) (i - 'a' + 0xA);
            }

            ENCODE_TABLE = new char[RADIX];

            int i;
            for (i = 0; i < 10; i++) {
                ENCODE_TABLE[i] = (char) ('0' + i);
            }
            for (; i <= 15; i++) {
                ENCODE_TABLE[i] = (char) ('A' + i - 10);
            }
        }

        /**
         * Encode字节数组为字符数组.
         */
        public static String bytesToHex(byte[] byteArray) {
            if (byteArray == null) {
                return null;
            }

            int byteArrayLength = byteArray.length;
            char[] charArray = new char[byteArrayLength * 2];

            for (int index = 0; index < byteArrayLength; index++) {
                int b = byteArray[index];
                // Shifting negative bytes up by 256 gives a 0..255 index, for example -1 becomes
                // 255. That index then splits into two table lookups.
                if (b < 0) {
                    b += 256;
                }
                // Output is two uppercase hex characters per byte. For example, {0x0A, (byte)
                // 0xFF} gives "0AFF". A null array gives null.
                charArray[index * 2] = ENCODE_TABLE[b >> 4];
                charArray[index * 2 + 1] = ENCODE_TABLE[b & 0xF];
            }

            return new String(charArray);
        }

        /**
         * Decode字符数组为字节数组.
         */
        public static byte[] hexToBytes(String hexString) {

            if (hexString == null) {
                return null;
            }

            int charArrayLength = hexString.length();

            // 奇数
            if (charArrayLength % 2 != 0) {

                // Returns null for odd length, a null string or any non-hex character; partial
                // output is never returned.
                return null;
            }

            // char数组
            char[] charArray = hexString.toCharArray();

            // byte数组
            byte[] byteArray = new byte[charArrayLength / 2];

            for (int index = 0; index < byteArray.length; index++) {

                // 高位
                char hexChar = charArray[index * 2];
                // Characters at or above TABLE_SIZE are rejected before indexing the table.
                // Accepts upper and lower case, so "0aFF" decodes to {0x0A, 0xFF}.
                byte high = hexChar < TABLE_SIZE ? DECODE_TABLE[hexChar] : -1;
                if (high == -1) {

                    return null;
                }

                // 低位
                hexChar = charArray[index * 2 + 1];
                byte low = hexChar < TABLE_SIZE ? DECODE_TABLE[hexChar] : -1;
                if (low == -1) {

                    return null;
                }

                byteArray[index] = (byte) ((high << 4) | low);
            }

            return byteArray;
        }
    }

    static class TriSampleHandler extends Handler {
        private WeakReference<BLESourceController> controllerRef = null;
        /**
         * Only the first tick uses the delay passed to startTriSampling. Later ticks use this 20
         * ms interval.
         */
        int intervalMs = 20;
        private boolean sampling = false;
        static int staleMs = 5208;
        static int updateIntervalMs = 700;
        private int cycle = 0;
        long lastUpdateTime = 0;

        TriSampleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        public void startTriSampling(int intervalMs) {
            sampling = true;
            scheduleMessage(intervalMs);
        }

        public void stopTriSampling() {
            sampling = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!sampling) return;

            BLESourceController controllerObj = controllerRef.get();
            if (controllerObj != null) {
                BeaconSample sample;
                List<BeaconSample> list = Collections.synchronizedList(new ArrayList<BeaconSample>());
                synchronized (controllerObj.triList) {
                    for (Iterator<BeaconSample> iterator = controllerObj.triList.iterator(); iterator.hasNext(); /**/ ) {
                        sample = iterator.next();
                        sample.smooth();
                        if ((System.currentTimeMillis() - sample.getTimestamp()) > staleMs) {
                            // stale samples are dropped
                            sample.clearRaw();
                        } else {
                            list.add(sample);
                        }
                    }
                }
                // As with fpList, the order is kept and samples older than staleMs (5208 ms) are
                // dropped. updateTriList's binary search depends on this order.
                controllerObj.triList = list;

                // group samples by their beacon group, each group sorted by smoothed value
                controllerObj.triGroups = new ArrayList<>();
                // Samples are grouped by beacon.floor, compared against the first member of
                // each existing group. A new floor starts a new group. Each group is kept ordered
                // by RssiComparator by inserting at the binary-search position. The loop runs over
                // a copy, since scan threads may add to triList meanwhile.
                for (BeaconSample triSample : new ArrayList<>(list)) {
                    boolean found = false;
                    for (Iterator<List<BeaconSample>> iterator = controllerObj.triGroups.iterator(); iterator.hasNext(); ) {
                        List<BeaconSample> group = iterator.next();
                        if ((group.size() > 0) && (triSample.beacon.floor == group.get(0).beacon.floor)) {
                            found = true;
                            // On a new key, binarySearch returns -(insertion point) - 1, so
                            // negating it and subtracting 1 gives the insertion point; an equal
                            // value goes in at the index found.
                            int at = Collections.binarySearch(group, triSample, new RssiComparator());
                            group.add(at < 0 ? -at - 1 : at, triSample);
                            break;
                        }
                    }
                    if (!found) {
                        ArrayList<BeaconSample> group = new ArrayList<BeaconSample>();
                        group.add(triSample);
                        controllerObj.triGroups.add(group);
                    }

                }
                if (controllerObj.updateCallback != null) {
                    // Groups reach the callback only after updateTriList has set triUpdating, and
                    // at most once per updateIntervalMs (700 ms). The groups are still rebuilt on
                    // every 20 ms tick.
                    if (controllerObj.triUpdating) {
                        if ((System.currentTimeMillis() - lastUpdateTime) > updateIntervalMs) {
                            controllerObj.updateCallback.OnTRIScanUpdated(controllerObj.triGroups);
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    }
                }

            }
            scheduleMessage(intervalMs);
        }

        public void scheduleMessage(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    interface OnSourceUpdateCallback {
        public void OnUpdateBegin();

        public void OnFPScanUpdated(List<BeaconSample> fpSamples);

        public void OnTRIScanUpdated(List<List<BeaconSample>> triGroups);

        public void OnPUSHScanUpdated(List<Beacon> pushBeacons);
    }

}
