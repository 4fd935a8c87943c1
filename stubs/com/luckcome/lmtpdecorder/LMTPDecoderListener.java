// Stand-in for the fetal doppler decoder SDK's listener (com.luckcome.lmtpdecorder); frames are described in LMTPDecoder.
package com.luckcome.lmtpdecorder;

import com.luckcome.lmtpdecorder.data.FhrData;

public interface LMTPDecoderListener {
    /** A command frame to write to the device. */
    void sendCommand(byte[] data);

    void fhrDataChanged(FhrData data);

    void fhrDataError(int errorCode);
}
