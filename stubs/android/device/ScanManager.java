// Stand-in for the scanner class of Urovo's device SDK, which lives on Urovo PDAs and no registry serves.
package android.device;

import android.util.Log;

public class ScanManager {
    private static final String TAG = "UrovoScanManager";
    private boolean open;

    public void openScanner() {
        // Unlike the device SDK's scanner, this stub only sets a flag and logs it under the tag
        // that the tests read back. It drives no hardware.
        open = true;
        Log.i(TAG, "scanner open: " + open);
    }

    public void closeScanner() {
        open = false;
        Log.i(TAG, "scanner open: " + open);
    }
}
