package bluetooth;

import java.util.UUID;

public class SppConstants {
    /**
     * The Bluetooth SIG's Serial Port Profile service class UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
