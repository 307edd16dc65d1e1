// Stand-in for the device class of Urovo's device SDK, which lives on Urovo PDAs and no registry serves.
package android.device;

import android.os.Build;

public class DeviceManager {
    public String getDeviceId() {
        return Build.getSerial();
    }
}
