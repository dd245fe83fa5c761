/*
 * Two-way lookup between message type codes and protobuf parsers. msgToObj holds the parser for
 * each of four codes, and the static block builds objToMsg as its inverse, keyed by each parser's
 * class. getMsg(code, bytes) parses bytes with the matching parser and returns null on an unknown
 * code or a parse error, which is logged. getMsg(obj) finds a code by the parser class of obj and
 * falls back to MsgVersion.
 */
package com.norvivex.flex.service.tmanager;

import android.util.Log;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.HashMap;
import java.util.Map;

public class MessageMap
{
    public static Map<Manager.Message, Parser> msgToObj;
    public static Map<Class, Manager.Message> objToMsg;

    static
    {
        msgToObj = new HashMap<Manager.Message, Parser>();
        msgToObj.put(Manager.Message.MsgVersionReq, Manager.VersionReq.PARSER);
        msgToObj.put(Manager.Message.MsgVersion, Manager.Version.PARSER);
        msgToObj.put(Manager.Message.MsgHostReq, Manager.HostReq.PARSER);
        msgToObj.put(Manager.Message.MsgHost, Manager.Host.PARSER);

        objToMsg = new HashMap<Class, Manager.Message>();
        for (Manager.Message msg : msgToObj.keySet())
        {
            // Keyed by the parser's class, not the message class, which is why the reverse lookup
            // below goes through getParserForType().
            objToMsg.put(msgToObj.get(msg).getClass(), msg);
        }
    }

    public static MessageLite getMsg(Manager.Message msg, byte[] bytes)
    {
        MessageLite obj = null;
        if (msgToObj.containsKey(msg))
        {
            try
            {
                obj = (MessageLite) msgToObj.get(msg).parseFrom(bytes);
            }
            catch (Exception ex)
            {
                Log.w("TMANAGER", "error instantiating object" + ex);
            }
        }

        return obj;
    }

    public static Manager.Message getMsg(MessageLite obj)
    {
        Class cls = obj.getParserForType().getClass();
        if (objToMsg.containsKey(cls))
        {
            return objToMsg.get(cls);
        }
        // Any message whose parser class is not in the map is reported as MsgVersion.
        return Manager.Message.MsgVersion;
    }

}
