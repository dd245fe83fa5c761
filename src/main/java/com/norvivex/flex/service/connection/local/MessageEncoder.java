/*
 * Frames local signaling messages for multicast: encode writes a zero byte followed by the
 * serialized Local.Header, and decode accepts only packets that start with that zero byte and
 * parses the rest. MessageId maps enum ordinals and message classes to an id, with DUMMY as the
 * fallback.
 */
package com.norvivex.flex.service.connection.local;

import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MessageEncoder {
    public enum MessageId{
        Registration,
        Ptt,
        DUMMY;

        /**
         * Only Registration and Ptt are registered, so get(1) is Ptt, while get(2), get(5) or any
         * other unlisted integer returns DUMMY.
         */
        public static Map<Integer, MessageId> map = new HashMap<>();
        static {
            map.put(Registration.ordinal(), Registration);
            map.put(Ptt.ordinal(), Ptt);
        }

        public static MessageId get(final int type){
            if(!map.containsKey(type))
                return DUMMY;

            return map.get(type);
        }
    }



    public static byte[] encode(Local.Header msg){
        // The capacity is the payload size plus the leading zero byte; a write error is only
        // logged, and the bytes written so far are returned.
        ByteArrayOutputStream data = new ByteArrayOutputStream(msg.getSerializedSize()+1);
        data.write(0);
        try {
            msg.writeTo(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data.toByteArray();
    }

    public static Local.Header decode(byte[] pack) throws RuntimeException, IOException {
        if(pack.length<1)
            throw new RuntimeException("not enough input");
        // An empty packet or one with a non-zero first byte is rejected before parsing.
        if(pack[0] != 0) {
            throw new RuntimeException("not signaling message");
        }
        ByteArrayInputStream t = new ByteArrayInputStream(pack);
        t.skip(1);
        return Local.Header.parseFrom(t);
    }



    public static MessageId getMessageId(Message msg){
        if(msg instanceof Local.Registration){
            return MessageId.Registration;
        }else if (msg instanceof Local.Ptt){
            return  MessageId.Ptt;
        }
        return MessageId.DUMMY;
    }

}
