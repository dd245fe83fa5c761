/*
 * Implements MessageModifier as a pass-through that returns the incoming message unchanged.
 */
package com.norvivex.flex.features.lwp_list.helper;

import com.norvivex.flex.features.emergency.MessageModifier;

public class EmptyMessageModifier implements MessageModifier {

    @Override
    public String modify(String msg) {
        return msg;
    }
}
