package com.solrelio.weblinkmultilaser.connections;

/**
 * The Bluetooth data layer under the name ConnectionMethodBluetooth uses.
 */
public class BluetoothLayer extends com.solrelio.mcs.bluetooth.android.BluetoothLayer {
}
