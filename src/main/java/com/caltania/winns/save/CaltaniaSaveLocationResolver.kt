/*
 * Adapts the catalog's save-location port to the app by rooting a WineSavePathResolver at the
 * application's private files directory and delegating each request to it.
 */
package com.caltania.winns.save

import android.content.Context
import dev.obnofen.core.domain.catalog.SaveLocationRequest
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveLocationResolverPort

class CaltaniaSaveLocationResolver(context: Context) : SaveLocationResolverPort {
    private val resolver = WineSavePathResolver(context.applicationContext.filesDir.toPath())

    override fun resolve(request: SaveLocationRequest): SaveLocationResolution =
        resolver.resolve(request)
}
