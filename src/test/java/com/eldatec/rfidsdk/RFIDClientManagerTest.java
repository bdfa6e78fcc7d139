/*
 * Tests the RFIDClientManager singleton against RFIDScannerService, which runs under Robolectric.
 * Before each test, bind() creates a fresh service with tags E1 and E2 in the field. It registers
 * that service's binder with the shadow application, so the manager's bind reaches it, and then
 * runs the main looper so the connection callback fires. Server-state callbacks go into events and
 * scanned tags go into tags. The tests check these lists and the service's public fields. Because
 * every test shares one manager, unbind() returns it to the default module and de-initialises it,
 * so the next test's init starts fresh.
 */
package com.eldatec.rfidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import com.eldatec.rfidsdk.exception.RFIDClientException;
import com.eldatec.rfidservice.service.RFIDScannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each job of RFIDClientManager, bound to the stand-in scanner service. */
@RunWith(RobolectricTestRunner.class)
public class RFIDClientManagerTest {
    /**
     * getInstance() returns the same object in every test, so anything set here carries into the
     * next test unless unbind() clears it.
     */
    private final RFIDClientManager manager = RFIDClientManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    /**
     * tags is checked right after scanOnce without running the looper, so results must reach this
     * callback before the call returns.
     */
    private final IRFIDScanResultListener listener = new IRFIDScanResultListener.Stub() {
        @Override
        public void onScanResult(String tag) {
            tags.add(tag);
        }
    };
    private RFIDScannerService service;

    @Before
    public void bind() {
        service = Robolectric.setupService(RFIDScannerService.class);
        // Two tags means each scan round adds exactly E1 then E2.
        service.tagsInField.addAll(List.of("E1", "E2"));
        bindTo(service.onBind(null));
    }

    private void bindTo(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives this binder to any bindService for this component, so the manager
        // connects to this service and not to a real one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.eldatec.rfidservice", "com.eldatec.rfidservice.service.RFIDScannerService"),
                binder);
        manager.init(app, new RFIDClientManager.RFIDServerStateListener() {
            @Override
            public void onServiceConnected() {
                events.add("connected");
            }

            @Override
            public void onServiceDisconnected(String clientInfo) {
                events.add(clientInfo);
            }
        });
        // Running the looper with zero delay delivers the queued service connection; without this
        // step, events would stay empty.
        idleFor(0);
    }

    /** Leaves the singleton de-initialised with the default module. */
    @After
    public void unbind() throws Exception {
        // Skipped when the test itself called deInit, because the manager has then already
        // reported "deInit".
        if (!events.contains("deInit")) {
            try {
                // Throws if the service died during the test; the exception is ignored so that
                // deInit still runs.
                manager.setRfidModule(RFIDClientManager.RFID_MODULE_S29C_152M);
            } catch (RFIDClientException serviceDied) {
            }
            manager.deInit();
        }
    }

    @Test
    public void initConnectsAndCallsReachTheService() throws Exception {
        assertEquals(List.of("connected"), events);
        manager.powerOn();
        assertTrue(service.powered);
    }

    @Test
    public void otherModuleNeedsAPowerNodeThatPowerDrives() throws Exception {
        manager.setRfidModule(RFIDClientManager.RFID_MODULE_OTHER);
        assertEquals(RFIDClientManager.RFID_MODULE_OTHER, service.module);
        // With the other module chosen and no power node given, every call that needs the reader
        // throws.
        assertCallsThrow();

        File node = File.createTempFile("power", null);
        node.deleteOnExit();
        // The temp file's path is used as the power node; the service writes cmdOn ("1") on
        // powerOn and cmdOff ("0") on powerOff.
        manager.setRfidModuleWithParam(node.getPath(), "1", "0", "/dev/ttyS1", 115200);
        manager.powerOn();
        assertEquals("1", Files.readString(node.toPath()));
        manager.powerOff();
        assertEquals("0", Files.readString(node.toPath()));
    }

    @Test
    public void scanOnceHandsEachTagOnceAndScanContinuousRepeatsUntilStopScan() throws Exception {
        manager.setScanResultListener(listener);
        manager.powerOn();
        manager.scanOnce();
        assertEquals(List.of("E1", "E2"), tags);

        tags.clear();
        manager.scanContinuous();
        // The first round is posted at once and each round posts the next 100 ms later, so rounds
        // run at 0, 100 and 200 ms: three rounds, six tags.
        idleFor(250);
        manager.stopScan();
        // stopScan removes the round due at 300 ms, so these 300 ms add nothing.
        idleFor(300);
        assertEquals(List.of("E1", "E2", "E1", "E2", "E1", "E2"), tags);
    }

    @Test
    public void unsetScanResultListenerStopsDeliveries() throws Exception {
        manager.setScanResultListener(listener);
        manager.powerOn();
        manager.unsetScanResultListener(listener);
        manager.scanOnce();
        assertEquals(List.of(), tags);
    }

    @Test
    public void deInitTellsTheListenerAndUnbinds() throws Exception {
        manager.deInit();
        // The manager passes "deInit" as clientInfo when it is de-initialised on purpose.
        assertEquals(List.of("connected", "deInit"), events);
        assertCallsThrow();
    }

    @Test
    public void serviceDeathTellsTheListenerAndUnbinds() throws Exception {
        service.die();
        // binderDied on the recipient the manager linked produces its disconnect message, in place
        // of "deInit".
        assertEquals(List.of("connected", "服务断开连接"), events);
        assertCallsThrow();
    }

    @Test
    public void serviceDeadBeforeTheDeathLinkTellsTheListener() throws Exception {
        manager.deInit();
        events.clear();
        // A binder whose linkToDeath throws DeadObjectException and whose other methods return
        // null; the manager still reports connected, then the disconnect.
        bindTo((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (binder, method, args) -> {
                    if (method.getName().equals("linkToDeath")) {
                        throw new DeadObjectException();
                    }
                    return null;
                }));
        assertEquals(List.of("connected", "服务断开连接"), events);
        assertCallsThrow();
    }

    private void assertCallsThrow() {
        // Every call that needs a live binding must fail with an RFIDClientException carrying the
        // manager's message prefix.
        for (ThrowingRunnable call : new ThrowingRunnable[] {manager::scanOnce, manager::scanContinuous,
                manager::stopScan, manager::powerOn, manager::powerOff, () -> manager.setScanResultListener(listener),
                () -> manager.unsetScanResultListener(listener)}) {
            String message = assertThrows(RFIDClientException.class, call).getMessage();
            assertTrue(message, message.startsWith("RFID Client Exception "));
        }
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every post that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
