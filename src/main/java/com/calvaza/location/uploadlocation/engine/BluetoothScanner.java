/*
 * Drives Bluetooth LE discovery and turns each sighting of a B4:AB-prefixed address into a
 * BeaconSample in a sorted, synchronized list. The constructor picks the pre-21 LeScanCallback
 * path or builds a BluetoothLeScanner in low-power mode. startScanning either turns Bluetooth on
 * and retries through posted tasks, or starts the cycled or continuous pre-21 scan or
 * ScanHandler21, plus the restart timer; stopScanning tears all of them down. LegacyScanTask,
 * ScanResultTask and BatchDispatchTask each call processScanRecord on a thread of their own, which
 * is why the result list is locked.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconInfo;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconSampleComparator;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconSource;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconSourceRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and collects the beacons it sees.
 */
public final class BluetoothScanner {
    /**
     * Delay between flushes of pending scan results, in milliseconds.
     */
    static long batchIntervalMs = 50L;
    /**
     * Device models that scan continuously instead of in cycles before API 21.
     */
    private String[] knownModels = new String[]{
            "GT-I950", "HTC One", "SM-G900", "X920", "901e", "F1f"
    };
    /**
     * Used for the package manager here and, in EnableBluetoothTask, to fetch the adapter again.
     */
    final Context context;
    /**
     * Stays null when the LE feature is missing; startScanning checks hasLeFeature before touching
     * it.
     */
    BluetoothAdapter bluetoothAdapter = null;
    private boolean hasLeFeature = false;
    /**
     * Set only after a start path has run; prevents double starts, lets stopScanning skip teardown
     * when idle, and is reset by EnableBluetoothTask before its retry.
     */
    boolean scanning = false;
    private boolean enabling = false;
    private boolean scanPaused = false;
    private boolean restarting = false;
    /**
     * Start of the 2500 ms window checked by isScanTimedOut; reset on each full start.
     */
    private long scanStartTime;
    private long lastScanTime;
    /**
     * Backing list for synchronizedScanResults; the constructor replaces it, and all access should
     * go through the wrapper.
     */
    private List<BeaconSample> scanResults = new ArrayList<>();
    /**
     * Scan results, kept sorted for binary search.
     */
    List<BeaconSample> synchronizedScanResults;
    private List<BeaconSample> pendingResults;
    private List<BeaconSample> synchronizedPendingResults;
    private List<BeaconInfo> synchronizedRecords;
    private List<List<BeaconSample>> resultBatches;
    private LegacyScanHandler legacyScanHandler;
    private LegacyScanHolder legacyHolder;
    private ScanCycleHandler legacyCycleHandler;
    /**
     * Started and stopped directly by startScanning, stopScanning, restartScan and
     * RestartScanTask.
     */
    ScanHandler21 scanHandler21;
    private BatchScanHandler batchHandler;
    /**
     * Started with every scan path in startScanning and stopped in stopScanning.
     */
    private ScanTimerHandler restartHandler;

    /**
     * Callback for the scan API before 21.
     */
    BluetoothAdapter.LeScanCallback legacyCallback;
    /**
     * Callback used by the Bluetooth LE scanner.
     */
    ScanCallback scanCallback;
    BluetoothLeScanner bluetoothLeScanner;
    ScanSettings scanSettings;
    /**
     * Listener of detected beacons.
     */
    BeaconBatchListener listener;
    /**
     * The ScanSettings mode last built by restartLeScan, compared by adjustScanMode; 0 before
     * that, which equals SCAN_MODE_LOW_POWER.
     */
    int scanMode;
    /**
     * Whether Bluetooth is turned on automatically when scanning starts.
     */
    static boolean autoTurnOnBluetooth = true;
    /**
     * Updated only when an existing sample gets another reading, not when a new sample is
     * inserted.
     */
    long lastDeviceSeenTime = System.currentTimeMillis();
    /**
     * Wall-clock ms of the last B4:AB sighting; 0 means none yet, so adjustScanMode sees a huge
     * gap and never switches up from low power.
     */
    long lastBeaconTime = 0;
    int beaconCount = 0;
    private static long lastRestartTime = 0L;
    private static long lastFlushTime = 0L;
    /**
     * Set by stopScanning so a pending EnableBluetoothTask skips its retry once and clears the
     * flag.
     */
    boolean stopped = false;
    /**
     * Lets EnableBluetoothDelayedTask call enable() once until stopScanning clears it.
     */
    boolean bluetoothEnabled = false;

    /**
     * Sets auto turn on bluetooth.
     *
     * @param enabled whether Bluetooth is turned on automatically
     */
    public static void setAutoTurnOnBluetooth(boolean enabled) {
        L.e("autoTurnOnBT1:", String.valueOf(enabled));
        autoTurnOnBluetooth = enabled;
    }

    final void setListener(BeaconBatchListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the LE scanner, settings and callback for the given mode, and does nothing below
     * API 21. A running scan is stopped first so stopScan gets the callback that started it, then
     * restarted through the full startScanning path with the new objects; stopScanning's side
     * effects (stopped set true, bluetoothEnabled cleared) stay in place afterwards.
     */
    @TargetApi(21)
    private void restartLeScan(int scanMode) {
        if (Build.VERSION.SDK_INT >= 21) {
            boolean wasScanning = false;
            // Captured before stopScanning, which clears scanning.
            if (this.scanning) {
                wasScanning = true;
            }

            if (this.bluetoothLeScanner != null) {
                if (this.scanning) {
                    this.stopScanning();
                }
                this.bluetoothLeScanner = null;
                this.scanSettings = null;
                this.scanCallback = null;
            }

            // Requires bluetoothAdapter, which the constructor sets before its first call.
            this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            this.scanSettings = (new ScanSettings.Builder()).setScanMode(scanMode).build();
            this.scanMode = scanMode;
            // A fresh callback object each time, which is why the old scan is stopped before the
            // old one is dropped.
            this.scanCallback = new ScanResultCallback(this);
            if (wasScanning) {
                this.startScanning();
            }

        }
    }

    /**
     * Instantiates a new Bluetooth scanner.
     *
     * @param context the context
     */
    @TargetApi(18)
    BluetoothScanner(Context context) {
        // Lists and handlers are built before the feature check, so they exist even when the
        // constructor returns early.
        this.scanResults = new ArrayList();
        this.synchronizedScanResults = Collections.synchronizedList(this.scanResults);
        this.pendingResults = new ArrayList();
        this.synchronizedPendingResults = Collections.synchronizedList(this.pendingResults);
        this.synchronizedRecords = Collections.synchronizedList(new ArrayList());
        this.resultBatches = new ArrayList();
        this.legacyScanHandler = new LegacyScanHandler(this, this);
        this.legacyHolder = new LegacyScanHolder(this);
        this.legacyCycleHandler = new ScanCycleHandler(this, this);
        this.scanHandler21 = new ScanHandler21(this, this);
        this.batchHandler = new BatchScanHandler(this, this);
        this.restartHandler = new ScanTimerHandler(this);
        this.legacyCallback = null;
        this.scanCallback = null;
        this.bluetoothLeScanner = null;
        this.scanSettings = null;
        this.listener = null;
        this.scanMode = 0;
        this.lastDeviceSeenTime = System.currentTimeMillis();
        this.lastBeaconTime = 0L;
        this.beaconCount = 0;
        this.context = context;
        // Without a package manager hasLeFeature stays false and the scanner stays inert, since
        // start and stop both test it.
        if (context.getPackageManager() != null) {
            hasLeFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        if (!hasLeFeature) {
            return;
        }

        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // API 18 to 20 gets the LeScanCallback; 21 and up build the LE scanner at once in
        // low-power mode, which adjustScanMode starts from.
        if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 18) {
            this.legacyCallback = new LegacyScanCallback(this);
        } else if (Build.VERSION.SDK_INT >= 21) {
            this.restartLeScan(ScanSettings.SCAN_MODE_LOW_POWER);
        }

    }

    /**
     * Clears bluetoothEnabled and sets stopped even when idle, so a pending enable retry is
     * cancelled. Teardown runs only while scanning and stops every scan path, since which one
     * started is not recorded.
     */
    final void stopScanning() {
        this.bluetoothEnabled = false;
        this.stopped = true;
        if (this.hasLeFeature && Build.VERSION.SDK_INT >= 18) {
            if (this.scanning) {
                // cycling scan before API 21
                this.legacyScanHandler.running = false;
                if (this.bluetoothAdapter != null && this.legacyCallback != null) {
                    this.bluetoothAdapter.stopLeScan(this.legacyCallback);
                }
                // continuous scan before API 21
                if (this.bluetoothAdapter != null && this.legacyCallback != null && this.bluetoothAdapter.isEnabled()) {
                    this.bluetoothAdapter.stopLeScan(this.legacyCallback);
                }
                // cycling scan on API 21
                this.legacyCycleHandler.running = false;
                if (this.bluetoothLeScanner != null && this.scanCallback != null && this.bluetoothAdapter.isEnabled()) {
                    this.bluetoothLeScanner.stopScan(this.scanCallback);
                }
                this.batchHandler.paused = false;
                this.batchHandler.running = false;
                this.scanHandler21.stop();
                this.restartHandler.stop();
                this.scanning = false;
            }
        }
    }

    /**
     * Does nothing while already scanning or without LE support. If Bluetooth is off and auto
     * turn-on is allowed, it posts EnableBluetoothDelayedTask at 200 ms to call enable() and
     * EnableBluetoothTask at 1000 ms to retry, leaving scanning false; new Handler() needs a
     * Looper on the calling thread.
     */
    final void startScanning() {
        if (this.hasLeFeature && Build.VERSION.SDK_INT >= 18) {
            if (!this.scanning) {
                // With auto turn-on off and Bluetooth off, the else branch still runs; the
                // isEnabled checks below skip the actual scan starts, yet scanning is set true.
                if (!this.bluetoothAdapter.isEnabled() && autoTurnOnBluetooth) {
                    (new Handler()).postDelayed(new EnableBluetoothTask(this), 1000L);
                    (new Handler()).postDelayed(new EnableBluetoothDelayedTask(this), 200L);
                } else {
                    boolean continuousScan = false;

                    int index;
                    // Substring match on Build.MODEL, so any model containing "HTC One" counts;
                    // the result is consulted only on API 18 to 20.
                    for (index = 0; index < this.knownModels.length; ++index) {
                        if (Build.MODEL.contains(this.knownModels[index])) {
                            continuousScan = true;
                            break;
                        }
                    }

                    // Clearing here means samples never carry over from one scanning session to
                    // the next.
                    this.synchronizedScanResults.clear();
                    this.synchronizedPendingResults.clear();
                    this.resultBatches.clear();
                    this.synchronizedRecords.clear();
                    if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
                        if (continuousScan) {
                            if (this.bluetoothAdapter != null && this.legacyCallback != null && this.bluetoothAdapter.isEnabled()) {
                                this.bluetoothAdapter.startLeScan(this.legacyCallback);
                            }
                        } else {
                            this.legacyScanHandler.running = true;
                            // The first cycle begins after 100 ms; LegacyScanHandler then
                            // alternates scan and pause windows.
                            this.legacyScanHandler.scheduleNext(100L);
                        }
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        if (this.bluetoothAdapter != null) {
                            this.bluetoothAdapter.isOffloadedFilteringSupported();
                        }

                        Log.d("sails_bt", "btleReceiver21");
                        // On 21 and up the scan runs continuously under ScanHandler21.
                        this.scanHandler21.start();
                    }

                    this.restartHandler.start();
                    this.scanning = true;
                    this.scanPaused = false;
                    this.restarting = false;
                    // Restarts the 2500 ms window, and scanPaused was just cleared, so
                    // isScanTimedOut is unlatched.
                    this.scanStartTime = System.currentTimeMillis();
                    this.lastScanTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Latches: returns true once more than 2500 ms have passed since the last start, and true
     * without reading the clock until startScanning clears scanPaused. Started at t=0, a call at
     * 2400 returns false, at 2600 true, and every later call true.
     */
    final boolean isScanTimedOut() {
        if (!this.scanPaused) {
            if (System.currentTimeMillis() - this.scanStartTime > 2500L) {
                this.scanPaused = true;
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Records a scanned device; devices whose address starts with B4:AB are added to the sorted scan results.
     */
    static void processScanRecord(BluetoothScanner scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results without a device are dropped before any parsing.
        if (device == null) {
            return;
        }
        BeaconInfo info = new BeaconInfo();
        info.createdAt = System.currentTimeMillis();
        // Drops the colons of the 17-character address and parses the 12 hex digits, so
        // "01:23:45:67:89:AB" becomes 0x0123456789AB; a shorter string throws.
        String address = device.getAddress();
        info.btleId = Long.valueOf(address.substring(0, 2) + address.substring(3, 5) + address.substring(6, 8)
                + address.substring(9, 11) + address.substring(12, 14) + address.substring(15, 17), 16);
        info.rssi = rssi;

        info.deviceName = device.getName();
        info.mac = device.getAddress();
        // iBeacon advertisement
        if (scanRecord != null && scanRecord.length >= 30 && HexUtils.toHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
            // Fixed offsets: prefix bytes 0 to 8, 16-byte UUID 9 to 24, major 25 to 26, minor 27
            // to 28, and one byte at 29, which the length check of 30 covers.
            String prefix = HexUtils.toHex(Arrays.copyOfRange(scanRecord, 0, 9));
            String uuid = HexUtils.toHex(Arrays.copyOfRange(scanRecord, 9, 25));
            String major = HexUtils.toHex(Arrays.copyOfRange(scanRecord, 25, 27));
            String minor = HexUtils.toHex(Arrays.copyOfRange(scanRecord, 27, 29));
            int txPower = 0;
            try {
                // The byte is read as 0 to 255 and 256 is subtracted, so 0xC5 (197) gives -59; if
                // parsing throws, txPower stays 0.
                txPower = Integer.parseInt(HexUtils.toHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
            } catch (NumberFormatException e) {
                Log.e("SAILS", e.toString());
            }

            // The second argument keeps the low three bits of txPower, so -59 & 7 gives 5.
            info.source = new BeaconSourceRef(new BeaconSource(prefix, uuid, major, minor, txPower), (byte) (txPower & 7));
        }

        // For addresses with this prefix, any parsed source is replaced by one with fixed values
        // and strength 100; the mac must have at least 10 characters.
        if (info.mac.substring(0, 10).equalsIgnoreCase("B4:AB:2C:F")) {
            info.source = new BeaconSourceRef(new BeaconSource("1234FF4C000215", "00000000", "000", "000", 10));
            ((BeaconSourceRef) info.source).strength = 100;
        }

        // Only addresses starting with B4:AB, in any case, reach the result list; others are
        // parsed and dropped. isScanTimedOut is called for its latch, and its result is ignored.
        if (info.mac.substring(0, 5).equalsIgnoreCase("B4:AB")) {
            scanner.lastBeaconTime = System.currentTimeMillis();
            scanner.beaconCount = 0;
            scanner.isScanTimedOut();
            BeaconSample sample = new BeaconSample(info);
            synchronized (scanner.synchronizedScanResults) {
                // Binary search needs the list sorted by BeaconSampleComparator, which inserting
                // at -index-1 keeps; holding the list lock across search and insert stops worker
                // threads from interleaving. A return of -3 inserts at position 2.
                int index = Collections.binarySearch(scanner.synchronizedScanResults, sample, new BeaconSampleComparator());
                if (index >= 0) {
                    // A known device gets another RSSI reading on its existing sample.
                    scanner.synchronizedScanResults.get(index).addReading(info.rssi);
                    scanner.lastDeviceSeenTime = System.currentTimeMillis();
                } else {
                    // A new sample is built for insertion, carrying this first reading; the search
                    // probe is discarded.
                    BeaconSample added = new BeaconSample(info);
                    added.addReading(info.rssi);
                    synchronized (scanner.synchronizedScanResults) {
                        scanner.synchronizedScanResults.add(-index - 1, added);
                    }
                }
            }
        }
    }

    /**
     * Switches to low power when no beacon was seen for 20 seconds, and back to low latency once one is seen.
     */
    static void adjustScanMode(BluetoothScanner scanner) {
        // In LOW_LATENCY with the last beacon 25 s ago, this switches to LOW_POWER; in any other
        // mode a beacon 5 s ago switches to LOW_LATENCY; gaps between 10 and 20 s leave the mode
        // alone. Each switch goes through restartLeScan.
        if (scanner.scanMode == ScanSettings.SCAN_MODE_LOW_LATENCY) {
            if (System.currentTimeMillis() - scanner.lastBeaconTime > 20000L) {
                scanner.restartLeScan(ScanSettings.SCAN_MODE_LOW_POWER);
                Log.d("sails_scan", "LOW_POWER");
                return;
            }
        } else if (System.currentTimeMillis() - scanner.lastBeaconTime < 10000L) {
            scanner.restartLeScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
            Log.d("sails_scan", "LOW_LATENCY");
        }
    }

    /**
     * Below API 21 nothing happens. Otherwise it stops ScanHandler21 at once when scanning and
     * posts RestartScanTask 300 ms later, which restarts only if scanning is still true, so a
     * stopScanning in between cancels it; needs a Looper on the calling thread.
     */
    static void restartScan(BluetoothScanner scanner) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (scanner.scanning) {
                scanner.scanHandler21.stop();
            }
            new Handler().postDelayed(new RestartScanTask(scanner), 300L);
        }
    }
}
