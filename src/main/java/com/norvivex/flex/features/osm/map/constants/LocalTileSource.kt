package com.norvivex.flex.features.osm.map.constants

import android.content.Context

import com.norvivex.flex.Settings

import org.osmdroid.tileprovider.tilesource.XYTileSource

/**
 * The map tiles of the own server instead of a public tile server: z/x/y PNG tiles under
 * http://<server>/tiles/, <server> being the host of the app's server setting. Registered under its
 * class name, which is how MapFragment asks TileSourceFactory for it.
 */
class LocalTileSource : XYTileSource(LocalTileSource::class.java.name, 0, 19, 256, ".png", arrayOf(baseUrl)) {

    companion object {
        private var baseUrl = "http://localhost/tiles/"

        /**
         * Takes the host from the settings; sources made afterwards use it.
         */
        @JvmStatic
        fun setLocalHost(context: Context) {
            baseUrl = "http://" + Settings(context).getServer() + "/tiles/"
        }
    }
}
