package org.app.nav;

import java.util.Map;

import org.cyvadex.ios.common.TypedRecord;

public interface LocationListener3 
{
    void notify(TypedRecord owner, Map<TypedRecord, Object> roles);    
}
