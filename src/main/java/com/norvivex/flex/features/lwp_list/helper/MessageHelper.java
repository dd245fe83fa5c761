/*
 * Builds and parses subtype-prefixed message text. createMessageText and modify, which uses the
 * stored subtype, write "subtype: text". The static readers split a message at fixed offsets: the
 * first four characters are a subtype key whose label resource is looked up, and the text starts
 * at index six.
 */
package com.norvivex.flex.features.lwp_list.helper;

import android.content.res.Resources;

import com.norvivex.flex.features.emergency.MessageModifier;

public class MessageHelper implements MessageModifier {

    public MessageSubtype mMessageSubtype;

    public MessageHelper(MessageSubtype type) {
        mMessageSubtype = type;
    }

    @Override
    public String modify(String payloadText) {
        return createMessageText(payloadText, mMessageSubtype);
    }

    public static String createMessageText(String msg, MessageSubtype type) {
        return String.format("%s: %s", type.toString(), msg);
    }

    /**
     * Messages of four characters or fewer come back unchanged. Otherwise the key is swapped for
     * its label, so "ABCDxyz" becomes the label followed by "xyz".
     */
    public static String modifyMessageText(Resources res, String msg) {
        return msg.length() > 4 ?
                res.getString(MessageSubtype.Companion.getByString(msg.substring(0, 4)).getLabel()) +
                        msg.substring(4)
                : msg;
    }

    public static String messageType(Resources res, String msg) {
        return msg.length() > 4 ?
                res.getString(MessageSubtype.Companion.getByString(msg.substring(0, 4)).getLabel())
                : "DEFAULT";
    }

    public static String messageText(String msg) {
        // This drops the first six characters, so "ABCD: hi" yields "hi". A message of exactly six
        // characters yields an empty string.
        return msg.length() > 5 ? msg.substring(6) : msg;
    }
}
