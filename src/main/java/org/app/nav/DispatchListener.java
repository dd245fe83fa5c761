/*
 * Callback that receives a sender's handle and a map keyed by the handles of the recipients.
 */
package org.app.nav;

import java.util.Map;

import org.cyvadex.ios.common.TypedRecord;

public interface DispatchListener 
{
    void notify(TypedRecord owner, Map<TypedRecord, Object> roles);    
}
