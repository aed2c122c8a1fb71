/*
 * Builds one outgoing frame with a small builder: set the command byte and optional payload, then
 * assembleCommand lays out the header, copies the payload and appends a CRC-8 from CRCUtil.
 */
package com.talretra.wifishare.message.model;

import com.talretra.wifishare.message.common.ChatConstant;
import com.talretra.wifishare.message.util.CRCUtil;
import com.talretra.wifishare.message.util.ConvertUtil;

import java.util.Arrays;

/**
 * Builds one frame: 0x0F, BE16 payload length, protocol version, command, payload, CRC-8 of bytes 1..len-2.
 */
public class ViseAssemble {

    public static class Builder {
        private byte commandFlag;
        /**
         * Defaults to an empty payload, so a frame built without setData is six bytes long with
         * length bytes 00 00.
         */
        private byte[] data = new byte[0];

        public Builder setCommandFlag(byte commandFlag) {
            this.commandFlag = commandFlag;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public byte[] assembleCommand() {
            // Six fixed bytes wrap the payload, so a three-byte payload gives a nine-byte frame.
            byte[] frame = new byte[data.length + 6];
            // Only the low 16 bits of the length are kept: 300 gives 0x01, 0x2C.
            byte[] length = ConvertUtil.intToBytesHigh(data.length, 2);
            frame[0] = ChatConstant.VISE_COMMAND_START_FLAG;
            frame[1] = length[0];
            frame[2] = length[1];
            frame[3] = ChatConstant.VISE_COMMAND_PROTOCOL_VERSION;
            frame[4] = commandFlag;
            System.arraycopy(data, 0, frame, 5, data.length);
            frame[frame.length - 1] = CRCUtil.calcCrc8(Arrays.copyOfRange(frame, 1, frame.length - 1));
            return frame;
        }
    }
}
