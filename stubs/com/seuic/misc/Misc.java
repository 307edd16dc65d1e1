// Stand-in for the Misc class of Seuic's device SDK, which lives on Seuic PDAs and no registry serves.
// No Seuic device is attached here: the serial is the one set in the system property seuic.sn, else null.
package com.seuic.misc;

public class Misc {
    public String getSN() {
        return System.getProperty("seuic.sn");
    }
}
