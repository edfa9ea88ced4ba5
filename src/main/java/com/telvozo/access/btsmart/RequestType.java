package com.telvozo.access.btsmart;

/**
 * The kinds of request that BtSmartService queues and BtSmartGattCallback answers.
 */
public enum RequestType
{
    READ_CHARACTERISTIC,
    WRITE_CHARACTERISTIC,
    READ_DESCRIPTOR,
    /**
     * Both notification kinds first read the configuration descriptor.
     */
    CHARACTERISTIC_NOTIFICATION,
    CHARACTERISTIC_INDICATION
}
