/*
 * Carries one reply from ReadFromPort; the constructor starts with status UNKNOWN and empty, not
 * null, Response, Data and Status.
 */
package com.galvovio.navmobile.synergysy46;

import java.util.ArrayList;
import java.util.List;

public class BluetoothResult {
    public BluetoothResultStatusEnum ResultStatus;
    public List<Integer> Response;

    public byte[] Data;

    public int[] Status;

    public BluetoothResult() {
        ResultStatus = BluetoothResultStatusEnum.UNKNOWN;
        Response = new ArrayList<Integer>();
        Data = new byte[] {};
        Status = new int[]{};
    }
}
