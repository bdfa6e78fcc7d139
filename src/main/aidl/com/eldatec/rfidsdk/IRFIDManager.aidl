package com.eldatec.rfidsdk;

import com.eldatec.rfidsdk.IRFIDScanResultListener;

/** The RFID scanner service's binder, as RFIDClientManager calls it. */
interface IRFIDManager {
    void setRFIDModule(int moduleNo);
    void setRFIDModuleWithParam(String powerOnNode, String powerCmdOn, String powerCmdOff, String serialPort, int baudrate);
    void scanOnce();
    void scanContinuously();
    void stopScan();
    void setRFIDScanListener(IRFIDScanResultListener listener);
    void unsetRFIDScanListener(IRFIDScanResultListener listener);
    void powerOn();
    void powerOff();
}
