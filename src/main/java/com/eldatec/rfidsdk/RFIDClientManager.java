/*
 * Connects an app to an external RFID scanning service over an AIDL binder and forwards scan,
 * power and listener calls to it through one shared singleton. init starts an asynchronous bind.
 * The connection callback stores the remote proxy, links a death recipient and notifies the
 * caller's listener. Service disconnection, binder death or deInit clear the proxy again. Every
 * forwarding method throws RFIDClientException while the proxy is null. All of them except
 * setRfidModule and setRfidModuleWithParam also refuse when the module type is RFID_MODULE_OTHER
 * and no power node has been given.
 */
package com.eldatec.rfidsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.eldatec.rfidsdk.exception.RFIDClientException;

public class RFIDClientManager {
    private static final String TAG = "RFIDClientManager";

    /**
     * Volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile RFIDClientManager instance;

    private Context mContext;
    /**
     * Remote proxy, which is non-null only between a successful connection and the next
     * disconnection, binder death or deInit; every public call checks it first.
     */
    private IRFIDManager mRFIDManager;
    private RFIDServerStateListener serverStateListener;


    public interface RFIDServerStateListener {
        void onServiceConnected();

        void onServiceDisconnected(String clientInfo);
    }

    private RFIDClientManager() { }

    /**
     * The outer null check skips the lock once the instance exists, and the inner check stops two
     * racing threads from each creating one.
     */
    public static RFIDClientManager getInstance() {
        if (instance == null) {
            synchronized (RFIDClientManager.class) {
                if (instance == null) {
                    instance = new RFIDClientManager();
                }
            }
        }

        return instance;
    }



    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRFIDManager = IRFIDManager.Stub.asInterface(service);
            if (mRFIDManager != null) {
                Log.i(TAG, "onServiceConnected: 连接服务成功");
                if (serverStateListener != null) {
                    serverStateListener.onServiceConnected();
                }
            }

            // Registers deathRecipient so that binderDied runs if the service process dies while
            // bound.
            try {
                mRFIDManager.asBinder().linkToDeath(deathRecipient,0);
            } catch (RemoteException e) {
                // The service is already dead, so binderDied will not come.
                mRFIDManager = null;
                if (serverStateListener != null) {
                    serverStateListener.onServiceDisconnected("服务断开连接");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Sends the disconnect through binderDied so that both paths clear the proxy and
            // notify the listener in one place.
            deathRecipient.binderDied();
        }
    };
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Also run by onServiceDisconnected; returns without calling the listener when the
            // other of the two, or deInit, has already cleared the reference.
            if (mRFIDManager == null)
                return;
            // Removes the registration made in onServiceConnected before the proxy reference is
            // dropped.
            mRFIDManager.asBinder().unlinkToDeath(deathRecipient,0);
            mRFIDManager = null;
            Log.i(TAG, "binderDied: 远程服务停止");
            if (serverStateListener != null) {
                serverStateListener.onServiceDisconnected("服务断开连接");
            }
        }
    };
    /**
     * bindService returns before any connection exists; the proxy is set later in
     * onServiceConnected, so any call made right after init throws until then.
     */
    public void init(Context context, RFIDServerStateListener serverStateListener) {
        this.mContext = context;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.eldatec.rfidservice","com.eldatec.rfidservice.service.RFIDScannerService"));
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        this.serverStateListener = serverStateListener;
    }
    /**
     * The default is S29C_152M, so the power-node check passes until setRfidModule is called with
     * RFID_MODULE_OTHER.
     */
    private int mRfidModule = RFID_MODULE_S29C_152M;
    public void setRfidModule(int moduleNo) throws RFIDClientException, RemoteException {
        if (mRFIDManager == null) {
            throw new RFIDClientException("setRfidModule... RFID Service not Bind yet...");
        }
        mRFIDManager.setRFIDModule(moduleNo);
        // The local copy changes only if the remote call returned without throwing, so the gate
        // below stays in step with the service.
        mRfidModule = moduleNo;
    }
    /**
     * Empty until setRfidModuleWithParam runs, and set to null by deInit; TextUtils.isEmpty treats
     * both as missing.
     */
    private String powerOnNode = "";
    public void setRfidModuleWithParam(String powerOnNode, String powerCmdOn, String powerCmdOff, String serialPort, int baudrate) throws RFIDClientException, RemoteException {
        if (mRFIDManager == null) {
            throw new RFIDClientException("setRfidModuleWithParam... RFID Service not Bind yet...");
        }
        // Stored before the remote call, so the value is kept even when the service call throws.
        this.powerOnNode = powerOnNode;
        mRFIDManager.setRFIDModuleWithParam(powerOnNode, powerCmdOn, powerCmdOff, serialPort, baudrate);
    }
    public void scanOnce() throws RFIDClientException, RemoteException {
        if (mRFIDManager == null) {
            throw new RFIDClientException("scanOnce... RFID Service not Bind yet...");
        }
        // Example: with module 3 and powerOnNode "", this throws; with module 1, the call goes
        // through whatever powerOnNode holds.
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("scanOnce... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.scanOnce();
    }
    public void scanContinuous() throws RFIDClientException, RemoteException {
        if (mRFIDManager == null) {
            throw new RFIDClientException("scanContinuous... RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("scanContinuous... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.scanContinuously();
    }
    public void stopScan() throws RFIDClientException, RemoteException {
        if (mRFIDManager == null) {
            throw new RFIDClientException("stopScan... RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("stopScan... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.stopScan();
    }
    public void setScanResultListener( IRFIDScanResultListener scanResultListener)  throws RFIDClientException, RemoteException{
        if (mRFIDManager == null) {
            throw new RFIDClientException("setScanResultListener..., RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("setScanResultListener... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.setRFIDScanListener(scanResultListener);
    }

    public void unsetScanResultListener( IRFIDScanResultListener scanResultListener) throws RFIDClientException, RemoteException{
        if (mRFIDManager == null) {
            throw new RFIDClientException("unsetScanResultListener..., RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("unsetScanResultListener... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.unsetRFIDScanListener(scanResultListener);
    }
    public void powerOn() throws RFIDClientException, RemoteException{
        if (mRFIDManager == null) {
            throw new RFIDClientException("powerOn..., RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("powerOn... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.powerOn();
    }
    public void powerOff() throws RFIDClientException, RemoteException{
        if (mRFIDManager == null) {
            throw new RFIDClientException("powerOff..., RFID Service not Bind yet...");
        }
        if (mRfidModule == RFID_MODULE_OTHER && TextUtils.isEmpty(powerOnNode)) {
            throw new RFIDClientException("powerOff... RFID Module is not S30 or S29C, please call setRfidModuleWithParam first");
        }
        mRFIDManager.powerOff();
    }

    /**
     * Must follow init, because mContext is only set there. The listener is told "deInit" here
     * directly, and clearing the proxy makes a later binderDied return early.
     */
    public void deInit() {
        mContext.unbindService(serviceConnection);
        mRFIDManager = null;
        powerOnNode = null;
        if (serverStateListener != null) {
            serverStateListener.onServiceDisconnected("deInit");
        }
    }
    /**
     * Module codes passed to setRfidModule; of these, only RFID_MODULE_OTHER changes the checks
     * made in this class.
     */
    public static final int RFID_MODULE_S30 = 0;
    public static final int RFID_MODULE_S29C_152M = 1;
    public static final int RFID_MODULE_S29C_915M = 2;
    public static final int RFID_MODULE_OTHER = 3;
}
