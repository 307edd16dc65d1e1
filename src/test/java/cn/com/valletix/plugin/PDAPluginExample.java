/*
 * Runs PDAPlugin as a Cordova page would: it builds a Cordova web view on a Robolectric activity
 * from the plugin entries and preferences in plugin.xml, then talks to the plugin only through the
 * web view's JavaScript prompt handler. Page's constructor sets the device brand and manufacturer,
 * loads Cordova and opens the bridge. Every later exec or scan must carry the bridge secret that
 * this returns, so a Page has to be built before either is called. exec numbers its callback ids
 * PDAPlugin1, PDAPlugin2 and so on in call order. run walks one whole session and prints each raw
 * answer, with the device values and barcodes read from system properties.
 */
package cn.com.valletix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.FileReader;
import java.util.Arrays;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: one page session of a Cordova app with PDAPlugin, run on Robolectric as the Android host.
 * mvn -B -q test -Dtest=PDAPluginExample -Dpda.brand=Urovo -Dpda.manufacturer=Urovo -Dbarcodes=A1,B2
 */
@RunWith(RobolectricTestRunner.class)
public class PDAPluginExample {

    /** A page of the app: Cordova loads the plugins of plugin.xml; the page talks over Cordova's prompt bridge. */
    static class Page {
        /**
         * ActivityController.get() hands back the activity without running its lifecycle. It
         * serves as the Context for Cordova and as the sender of broadcasts, and tests read its
         * application's recorded broadcasts.
         */
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        private final WebView view;
        /**
         * The bridge secret, kept as the text that gap_init answered. exec parses it back to an
         * int.
         */
        private final String secret;
        /**
         * Counts exec calls so that each one gets a fresh callback id. The first exec on a page is
         * PDAPlugin1, which the expected answers in the tests depend on.
         */
        private int calls;

        /** The device is set before the page loads, as Build's fields are fixed on a real one. */
        Page(String brand, String manufacturer) throws Exception {
            ShadowBuild.setBrand(brand);
            ShadowBuild.setManufacturer(manufacturer);
            ConfigXmlParser parser = new ConfigXmlParser();
            XmlPullParser xml = Xml.newPullParser();
            // The relative path resolves against the process's working directory, so the test must
            // run from the folder that holds plugin.xml.
            xml.setInput(new FileReader("plugin.xml"));
            parser.parse(xml);
            SystemWebViewEngine engine = new SystemWebViewEngine(activity, parser.getPreferences());
            // A direct executor runs any work a plugin hands to Cordova's thread pool on the
            // calling thread. That work is therefore done, and its result queued, before the
            // prompt call returns.
            new CordovaWebViewImpl(engine).init(new CordovaInterfaceImpl(activity, MoreExecutors.newDirectExecutorService()),
                    parser.getPluginEntries(), parser.getPreferences());
            // The engine's init installs the WebChromeClient that prompt calls, so this cast and
            // prompt only work after the init above.
            view = (WebView) engine.getView();
            secret = prompt("", "gap_init:0");
        }

        /** cordova.exec(ok, fail, "PDAPlugin", action, args): answers the messages queued for the page. */
        String exec(String action, String... args) {
            // For exec("init") as the first call this builds
            // [secret,"PDAPlugin","init","PDAPlugin1"]. The arguments travel separately as the
            // prompt message, "[]" when there are none.
            String bridgeCall = new JSONArray().put(Integer.parseInt(secret)).put("PDAPlugin").put(action)
                    .put("PDAPlugin" + (++calls)).toString();
            // The answer is whatever Cordova has queued for the page at that moment, and may hold
            // more than this call's own result.
            return prompt(new JSONArray(Arrays.asList(args)).toString(), "gap:" + bridgeCall);
        }

        /** A vendor's scan broadcast reaches the app; the page then polls for what it got. */
        String scan(Intent broadcast) {
            activity.sendBroadcast(broadcast);
            // The broadcast is only posted to the main looper, so it must be idled to deliver it
            // to the plugin's receivers. Polling before that would find nothing queued.
            shadowOf(Looper.getMainLooper()).idle();
            return prompt("0", "gap_poll:" + secret);
        }

        private String prompt(String message, String defaultValue) {
            // The receiver does nothing, because the answer is read back through getStringResult
            // once onJsPrompt has confirmed the result.
            JsPromptResult result = new JsPromptResult(r -> { });
            view.getWebChromeClient().onJsPrompt(view, "https://localhost/index.html", message, defaultValue, result);
            return result.getStringResult();
        }
    }

    @Test
    public void run() throws Exception {
        // The serial is set before the page exists. getBuid reports it as deviceId on a Urovo
        // device, as getBuidGivesTheUrovoDeviceIdElseDash shows.
        ShadowBuild.setSerial(System.getProperty("pda.serial", "PDA0001"));
        Page page = new Page(System.getProperty("pda.brand", "Urovo"), System.getProperty("pda.manufacturer", "Urovo"));
        System.out.println("init: " + page.exec("init"));
        System.out.println("register: " + page.exec("register", "page"));
        System.out.println("getBuid: " + page.exec("getBuid"));
        System.out.println("openScanner: " + page.exec("openScanner"));
        // Takes a comma-separated list, with each item scanned and polled on its own. An empty
        // item is still sent as an empty barcode.
        for (String barcode : System.getProperty("barcodes", "6901234567892,ABC-123").split(",")) {
            // The action need not match the brand: eachVendorScanReachesEveryRegisteredListener
            // shows a Honeywell page receiving every vendor's action.
            Intent scan = new Intent(System.getProperty("scan.action", "android.intent.ACTION_DECODE_DATA"));
            System.out.println("scan " + barcode + ": " + page.scan(scan.putExtra(System.getProperty("scan.extra", "barcode_string"), barcode)));
        }
        System.out.println("unRegister: " + page.exec("unRegister", "page"));
        System.out.println("closeScanner: " + page.exec("closeScanner"));
        System.out.println("destroy: " + page.exec("destroy"));
        // This list includes the scan intents the page sent itself, as well as anything the plugin
        // broadcast.
        for (Intent sent : shadowOf(page.activity.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + sent.getAction() + " " + sent.getExtras());
        }
    }
}
