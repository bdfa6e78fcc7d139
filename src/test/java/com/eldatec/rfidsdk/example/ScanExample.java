/*
 * Runnable example of the SDK's normal use against RFIDScannerService under Robolectric. First it
 * plays the host: it fills the service's field from the comma-separated tags system property and
 * registers the service's binder for binding. Then it plays the app: init, power on, one scan, a
 * timed continuous scan, stop, and teardown, printing every callback.
 */
package com.eldatec.rfidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.eldatec.rfidsdk.IRFIDScanResultListener;
import com.eldatec.rfidsdk.RFIDClientManager;
import com.eldatec.rfidservice.service.RFIDScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The SDK's start, bound to the stand-in service: mvn -q test -Dtest=ScanExample -Dtags=E2001,E2002 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void run() throws Exception {
        // The host's part: the stand-in service.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        RFIDScannerService service = Robolectric.setupService(RFIDScannerService.class);
        // Splitting an absent property, "", gives one empty string, and ",," gives empties too;
        // the isEmpty check drops them. For example, "E2001,E2002" adds two tags.
        for (String tag : System.getProperty("tags", "").split(",")) {
            if (!tag.isEmpty()) {
                service.tagsInField.add(tag);
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.eldatec.rfidservice", "com.eldatec.rfidservice.service.RFIDScannerService"),
                service.onBind(null));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // The app's part.
        RFIDClientManager manager = RFIDClientManager.getInstance();
        manager.init(app, new RFIDClientManager.RFIDServerStateListener() {
            @Override
            public void onServiceConnected() {
                System.out.println("connected");
            }

            @Override
            public void onServiceDisconnected(String clientInfo) {
                System.out.println("disconnected: " + clientInfo);
            }
        });
        // Delivers the queued connection so "connected" prints and the manager is bound before the
        // calls below.
        looper.idle();
        IRFIDScanResultListener listener = new IRFIDScanResultListener.Stub() {
            @Override
            public void onScanResult(String tag) {
                System.out.println("  tag " + tag);
            }
        };
        // No setRfidModuleWithParam follows, so the service has no power node and powerOn only
        // marks it powered.
        manager.setRfidModule(RFIDClientManager.RFID_MODULE_S30);
        manager.setScanResultListener(listener);
        manager.powerOn();
        System.out.println("scanOnce");
        manager.scanOnce();
        System.out.println("scanContinuous, 250 ms");
        manager.scanContinuous();
        // Rounds at 0, 100 and 200 ms print each tag three times.
        looper.idleFor(Duration.ofMillis(250));
        System.out.println("stopScan, 250 ms");
        manager.stopScan();
        // Nothing prints in this wait, because stopScan cancelled the pending round.
        looper.idleFor(Duration.ofMillis(250));
        manager.unsetScanResultListener(listener);
        manager.powerOff();
        // deInit prints "disconnected: deInit" and leaves the singleton unbound.
        manager.deInit();
    }
}
