/*
 * Stand-in for the RFID scanner service of the com.eldatec.rfidservice app and for its reader,
 * which can't be had here; the example and the tests run it under Robolectric.
 */
package com.eldatec.rfidservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.eldatec.rfidsdk.IRFIDManager;
import com.eldatec.rfidsdk.IRFIDScanResultListener;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RFIDScannerService extends Service {
    /** The tags in the reader's field. */
    public final List<String> tagsInField = new ArrayList<>();
    public int module;
    public String powerOnNode, powerCmdOn, powerCmdOff, serialPort;
    public int baudrate;
    public boolean powered;

    private final List<IRFIDScanResultListener> listeners = new ArrayList<>();
    private final List<IBinder.DeathRecipient> deathRecipients = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable continuousRound = new Runnable() {
        @Override
        public void run() {
            scanRound();
            handler.postDelayed(this, 100);
        }
    };

    private final IRFIDManager.Stub binder = new IRFIDManager.Stub() {
        @Override
        public void setRFIDModule(int moduleNo) {
            module = moduleNo;
        }

        @Override
        public void setRFIDModuleWithParam(String node, String cmdOn, String cmdOff, String port, int baud) {
            powerOnNode = node;
            powerCmdOn = cmdOn;
            powerCmdOff = cmdOff;
            serialPort = port;
            baudrate = baud;
        }

        @Override
        public void scanOnce() {
            scanRound();
        }

        @Override
        public void scanContinuously() {
            if (powered) {
                handler.removeCallbacks(continuousRound);
                handler.post(continuousRound);
            }
        }

        @Override
        public void stopScan() {
            handler.removeCallbacks(continuousRound);
        }

        @Override
        public void setRFIDScanListener(IRFIDScanResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unsetRFIDScanListener(IRFIDScanResultListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void powerOn() throws RemoteException {
            powered = true;
            writePowerNode(powerCmdOn);
        }

        @Override
        public void powerOff() throws RemoteException {
            powered = false;
            stopScan();
            writePowerNode(powerCmdOff);
        }

        // Android's Binder, which this Stub extends, ignores linkToDeath on a local object because
        // it cannot die; this stub keeps the recipient so that die() can call binderDied on it.
        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            deathRecipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return deathRecipients.remove(recipient);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Stands in for this service's process dying. */
    public void die() {
        for (IBinder.DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }

    private void scanRound() {
        if (!powered) {
            return;
        }
        for (IRFIDScanResultListener listener : new ArrayList<>(listeners)) {
            for (String tag : tagsInField) {
                try {
                    listener.onScanResult(tag);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Drives the power node, once setRFIDModuleWithParam has named one. */
    private void writePowerNode(String command) throws RemoteException {
        if (TextUtils.isEmpty(powerOnNode)) {
            return;
        }
        try (FileWriter node = new FileWriter(powerOnNode)) {
            node.write(command);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }
}
