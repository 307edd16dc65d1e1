// Stand-in for the scanner class of Keyence's device SDK, which lives on Keyence PDAs and no registry serves.
package com.keyence.autoid.sdk.scan;

import android.content.Context;
import android.util.Log;

public class ScanManager {
    private static final String TAG = "KeyenceScanManager";
    private boolean locked;

    public static ScanManager createScanManager(Context context) {
        // The context is ignored, and a new unlocked instance is returned every time.
        return new ScanManager();
    }

    public void lockScanner() {
        // The stub only records the lock state and logs it for tests to read. No scanner is
        // locked.
        locked = true;
        Log.i(TAG, "scanner locked: " + locked);
    }

    public void unlockScanner() {
        locked = false;
        Log.i(TAG, "scanner locked: " + locked);
    }
}
