package com.eldatec.rfidsdk;

/** How the scanner service hands the app each tag that it reads. */
interface IRFIDScanResultListener {
    void onScanResult(String tag);
}
