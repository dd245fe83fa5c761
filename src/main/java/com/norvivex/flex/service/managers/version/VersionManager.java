/*
 * Contract the update dialog uses to act on an update and read the installed and offered version
 * strings.
 */
package com.norvivex.flex.service.managers.version;

import com.norvivex.flex.service.managers.IServiceManager;

public interface VersionManager extends IServiceManager {

    void update();
    
    void later();
    
    String getCurrentVersion();
    
    String getAvailableVersion();

}
