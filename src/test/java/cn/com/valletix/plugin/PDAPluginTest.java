/*
 * Checks PDAPlugin's actions against the exact text Cordova's bridge queues for the page. Each
 * test builds fresh Pages, so callback ids restart at PDAPlugin1. Scans go through Page.scan, and
 * their answers are searched for one JSON message per registered key. Scanner open and close are
 * checked through the log lines the stub SDK classes write, or through the broadcasts sent for
 * Zebra.
 */
package cn.com.valletix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.valletix.plugin.PDAPluginExample.Page;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Each job of PDAPlugin, loaded by Cordova from plugin.xml and called by a page over Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PDAPluginTest {
    /**
     * Cordova length-prefixes each queued message: "S11 PDAPlugin1 n2" is 17 characters, and n2 is
     * the number 2. It only matches the first exec on a page.
     */
    private static final String OK_2 = "17 S11 PDAPlugin1 n2";

    private static Page initedPage(String brand, String manufacturer) throws Exception {
        Page page = new Page(brand, manufacturer);
        assertEquals(OK_2, page.exec("init"));
        return page;
    }

    private static String scanned(String key, String value) {
        // The expected message is matched as text, so key order and an empty type both matter.
        // Only the Mobydata intent below carries a barcode type.
        return "{\"type\":\"\",\"value\":\"" + value + "\",\"key\":\"" + key + "\"}";
    }

    @Test
    public void initAnswersTwoOnEachKnownPdaAndErrorZeroElsewhere() throws Exception {
        // Each pair is a brand and a manufacturer. Newland passes with manufacturer alps but fails
        // with Newland below, so detection looks at more than the brand.
        String[][] pdas = {{"Mobydata", "Mobydata"}, {"KEYENCE", "KEYENCE CORPORATION"}, {"CipherLab", "CipherLab"},
                {"zltd", "zltd"}, {"Newland", "alps"}, {"Urovo", "Urovo"}, {"Zebra", "Zebra Technologies"},
                {"Honeywell", "Honeywell"}};
        for (String[] pda : pdas) {
            assertEquals(pda[0], OK_2, new Page(pda[0], pda[1]).exec("init"));
        }
        // An unknown device gets a failure message carrying the number 0 instead of 2.
        assertEquals("17 F09 PDAPlugin1 n0", new Page("Newland", "Newland").exec("init"));
        // Seuic init succeeds only when the stub Misc returns a serial. Clearing the property in
        // finally keeps it null for every other test.
        System.setProperty("seuic.sn", "SN0001");
        try {
            assertEquals(OK_2, new Page("SEUIC", "SEUIC").exec("init"));
        } finally {
            System.clearProperty("seuic.sn");
        }
    }

    @Test
    public void eachVendorScanReachesEveryRegisteredListener() throws Exception {
        Page page = initedPage("Honeywell", "Honeywell");
        page.exec("register", "k1");
        page.exec("register", "k2");
        String[][] vendors = {{"com.android.server.scannerservice.broadcast", "scannerdata"},
                {"com.android.iscts.action", "com.keyence.autoid.scanmanagersdk.data"},
                {"com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", "Decoder_Data"},
                {"nlscan.action.SCANNER_RESULT", "SCAN_BARCODE1"},
                {"android.intent.ACTION_DECODE_DATA", "barcode_string"},
                {"com.android.iscts.zebra.action", "com.symbol.datawedge.data_string"},
                {"com.android.iscts.honeywell.action", "data"}};
        for (String[] vendor : vendors) {
            // Each vendor's barcode value is distinct, so a match proves that this scan was
            // delivered.
            String messages = page.scan(new Intent(vendor[0]).putExtra(vendor[1], "CODE-" + vendor[1]));
            assertTrue(messages, messages.contains(scanned("k1", "CODE-" + vendor[1])));
            assertTrue(messages, messages.contains(scanned("k2", "CODE-" + vendor[1])));
        }
        // Mobydata needs the category as well as the action, and its type extra fills type, as
        // EAN13 here.
        String mobydata = page.scan(new Intent("com.android.decodewedge.decode_action")
                .addCategory("com.android.decodewedge.decode_category")
                .putExtra("com.android.decode.intentwedge.barcode_string", "6901234567892")
                .putExtra("com.android.decode.intentwedge.barcode_type", "EAN13"));
        assertTrue(mobydata, mobydata.contains("{\"type\":\"EAN13\",\"value\":\"6901234567892\",\"key\":\"k1\"}"));
    }

    @Test
    public void unRegisteredKeyGetsNoLaterScan() throws Exception {
        Page page = initedPage("Zebra", "Zebra Technologies");
        page.exec("register", "k1");
        page.exec("register", "k2");
        // The id is PDAPlugin4 because init and two registers came first. "S01" rather than "S11"
        // marks a callback that is not kept.
        assertEquals("17 S01 PDAPlugin4 n1", page.exec("unRegister", "k1"));
        String messages = page.scan(new Intent("com.android.iscts.zebra.action").putExtra("com.symbol.datawedge.data_string", "A1"));
        assertTrue(messages, messages.contains(scanned("k2", "A1")));
        assertFalse(messages, messages.contains("\"k1\""));
    }

    @Test
    public void openAndCloseScannerReachTheDevicesScanner() throws Exception {
        Page urovo = initedPage("Urovo", "Urovo");
        // The length counts characters, not bytes: "S01 PDAPlugin2 s打开成功" is 20. The strings mean
        // "opened successfully" and "closed successfully".
        assertEquals("20 S01 PDAPlugin2 s打开成功", urovo.exec("openScanner"));
        assertEquals("scanner open: true", lastLog("UrovoScanManager"));
        assertEquals("20 S01 PDAPlugin3 s关闭成功", urovo.exec("closeScanner"));
        assertEquals("scanner open: false", lastLog("UrovoScanManager"));

        Page keyence = initedPage("KEYENCE", "KEYENCE CORPORATION");
        assertEquals("20 S01 PDAPlugin2 s打开成功", keyence.exec("openScanner"));
        // On Keyence, opening unlocks the scanner and closing locks it.
        assertEquals("scanner locked: false", lastLog("KeyenceScanManager"));
        assertEquals("20 S01 PDAPlugin3 s关闭成功", keyence.exec("closeScanner"));
        assertEquals("scanner locked: true", lastLog("KeyenceScanManager"));

        Page zebra = initedPage("Zebra", "Zebra Technologies");
        zebra.exec("openScanner");
        zebra.exec("closeScanner");
        List<Intent> sent = shadowOf(zebra.activity.getApplication()).getBroadcastIntents();
        // Counting from the end keeps earlier broadcasts, such as the test's own scans, out of the
        // check.
        assertEquals("com.symbol.datawedge.api.ACTION", sent.get(sent.size() - 2).getAction());
        assertEquals("ENABLE_PLUGIN", sent.get(sent.size() - 2).getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));
        assertEquals("DISABLE_PLUGIN", sent.get(sent.size() - 1).getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // This throws if the tag has no log line yet, so it only works after the scanner call has
        // logged.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void getBuidGivesTheUrovoDeviceIdElseDash() throws Exception {
        ShadowBuild.setSerial("UR-42");
        // "S11 PDAPlugin2 " is 15 characters and the JSON is 59, which gives 74.
        assertEquals("74 S11 PDAPlugin2 {\"brand\":\"Urovo\",\"manufacturer\":\"Urovo\",\"deviceId\":\"UR-42\"}",
                initedPage("Urovo", "Urovo").exec("getBuid"));
        assertTrue(initedPage("Honeywell", "Honeywell").exec("getBuid")
                .endsWith("{\"brand\":\"Honeywell\",\"manufacturer\":\"Honeywell\",\"deviceId\":\"-\"}"));
    }

    @Test
    public void destroyStopsScansAndThePageCanStartAgainOrInitAgain() throws Exception {
        Page page = initedPage("Zebra", "Zebra Technologies");
        page.exec("register", "k1");
        Intent scan = new Intent("com.android.iscts.zebra.action").putExtra("com.symbol.datawedge.data_string", "ABC123");
        assertTrue(page.scan(scan).contains(scanned("k1", "ABC123")));
        page.exec("destroy");
        // After destroy no listener is left, so the poll queues nothing and answers "".
        assertEquals("", page.scan(scan));
        assertTrue(page.exec("init").endsWith(" n2"));
        page.exec("register", "k2");
        String messages = page.scan(scan);
        assertTrue(messages, messages.contains(scanned("k2", "ABC123")));
        assertFalse(messages, messages.contains("\"k1\""));
        // A second init keeps k2 registered, because the next scan gives exactly the same
        // messages.
        assertTrue(page.exec("init").endsWith(" n2"));
        assertEquals(messages, page.scan(scan));
    }
}
