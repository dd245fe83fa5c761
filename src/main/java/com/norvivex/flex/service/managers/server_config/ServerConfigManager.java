/*
 * Manager contract for server config: string and boolean lookups by key, the zone list, the server
 * id, and waitConfig, which returns an RxJava Observable of String for a key.
 */
package com.norvivex.flex.service.managers.server_config;

import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.utils.beans.ChannelZone;

import io.reactivex.Observable;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServerConfigManager extends IServiceManager {

    List<ChannelZone> getZones();

    int getServerId();

    void setServerId(int serverId);

    @Nullable
    String getConfig(String key);

    String getConfig(String key, String value);

    Boolean getBooleanConfig(String key);

    Observable<String> waitConfig(@NotNull String key);
}
