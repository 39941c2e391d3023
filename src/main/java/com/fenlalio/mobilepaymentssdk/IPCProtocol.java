package com.fenlalio.mobilepaymentssdk;

/**
 * Protocol-wide switches shared by the requests.
 */
class IPCProtocol {
    /**
     * Set by MyPos.init: true sends every request to the test checkout, false to the live one.
     */
    static boolean isSandbox;
}
