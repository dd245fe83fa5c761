/*
 * Maps a proto message state to the TextAudioMessage int constants by its wire number: 1 to 3
 * become SENT, SEEN and READ, and any other number becomes DEFAULT.
 */
package com.norvivex.flex.service.model;

import com.norvivex.flex.NorvivexProto;

public class MessageStateConverter {

    public static int convert(NorvivexProto.TAMessage.State protoState) {
        switch (protoState.getNumber()) {
            case 1:
                return TextAudioMessage.SENT;
            case 2:
                return TextAudioMessage.SEEN;
            case 3:
                return TextAudioMessage.READ;
            default:
                return TextAudioMessage.DEFAULT;
        }
    }
}
