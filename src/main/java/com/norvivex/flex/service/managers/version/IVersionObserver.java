/*
 * Callback the version checker uses to announce that a newer build exists.
 */
package com.norvivex.flex.service.managers.version;

import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IVersionObserver extends IServiceManagerObserver {

    public void newVersionAvailable();

}
