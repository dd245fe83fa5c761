/*
 * Prefixes payload text with the stored subtype's label, resolved through the stored Context on
 * every call, giving "label: text" instead of the toString form used by MessageHelper.
 */
package com.norvivex.flex.features.lwp_list.helper;

import android.content.Context;

import com.norvivex.flex.features.emergency.MessageModifier;

public class SmsMessageModifier implements MessageModifier {

    public MessageSubtype messageSubtype;
    public Context context;

    public SmsMessageModifier(MessageSubtype messageSubtype, Context context) {
        this.messageSubtype = messageSubtype;
        this.context = context;
    }

    @Override
    public String modify(String payloadText) {
        return String.format("%s: %s", context.getString(messageSubtype.getLabel()), payloadText);
    }
}
