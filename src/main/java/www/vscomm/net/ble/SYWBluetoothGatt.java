package www.vscomm.net.ble;

import java.io.Serializable;

/**
 * The GATT state that BluetoothLeClass serializes into its "blegatt" preference.
 */
public class SYWBluetoothGatt implements Serializable
{
    private static final long serialVersionUID = 1L;
}
