/*
 * Values for BluetoothResult.ResultStatus; UNKNOWN is the constructor's default.
 */
package com.galvovio.navmobile.synergysy46;

public enum BluetoothResultStatusEnum {
    UNKNOWN,
    OK,
    NAK_RECEIVED,
    TIMEOUT_READING,
    WRONG_COMMAND_RESPONSE,
    GENERAL_ERROR,
    SYNTAX_ERROR,
    INVALID_RESPONSE
}
