/*
 * Assembles the catalog services for the app from one Android context. It first picks the catalog
 * server base URLs: a URL from the default preferences, then one from the package manifest
 * meta-data, and in debuggable builds two fixed loopback addresses when neither is present. It
 * then gives those URLs to an HTTP client that feeds a sync coordinator with a file-backed release
 * store under the app's files directory. A repository combines that coordinator with a file-backed
 * game metadata store, and every exposed use case wraps that same repository instance. Properties
 * are initialized in declaration order, so the context and debuggable flag must stay above the
 * endpoint list that reads them.
 */
package com.caltania.winns.catalog

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import dev.obnofen.core.domain.catalog.GetCatalogCategoriesUseCase
import dev.obnofen.core.domain.catalog.GetCatalogGameDetailUseCase
import dev.obnofen.core.domain.catalog.GetCatalogPageUseCase
import dev.obnofen.core.domain.catalog.GetRunProfilesUseCase
import dev.obnofen.core.domain.catalog.ObserveCatalogEntriesUseCase
import dev.obnofen.core.domain.catalog.RefreshCatalogUseCase
import dev.obnofen.data.catalog.AndroidCatalogRepository
import dev.obnofen.data.catalog.CatalogSyncCoordinator
import dev.obnofen.data.catalog.FileCatalogReleaseStore
import dev.obnofen.data.catalog.FileGameMetadataStore
import dev.obnofen.data.catalog.FixedCatalogTrustRoots
import dev.obnofen.data.catalog.HttpCatalogNetworkClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class WinNsCatalogServices(
    context: Context,
) {
    private val applicationContext = context.applicationContext
    /**
     * True only when the FLAG_DEBUGGABLE bit is set in the application flags; it decides both the
     * http rule and the loopback development key.
     */
    private val debuggable = (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // Plain http endpoints are only accepted in debuggable builds.
    private val endpoints = buildList {
        // The preference URL is added first, so it comes ahead of the manifest URL in the base URL
        // list; a blank or missing value adds nothing.
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString("catalog_server_url", "")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { debuggable || it.startsWith("https://") }
            ?.let(::add)
        // The manifest URL goes through the same https check as the preference URL.
        configuredServerUrl()
            ?.takeIf { debuggable || it.startsWith("https://") }
            ?.let(::add)
        // The fixed development addresses serve only when no setting names a server.
        if (debuggable && isEmpty()) {
            add("http://127.0.0.1:8080")
            add("http://10.0.2.2:8080")
        }
    }
    /**
     * The network client and the coordinator receive the same trusted key map instance.
     */
    private val coordinator = CatalogSyncCoordinator(
        networkClient = HttpCatalogNetworkClient(
            baseUrls = endpoints,
            trustedKeys = trustedKeys,
            allowLoopbackDevelopmentKey = debuggable,
        ),
        trustedPublicKeys = trustedKeys,
        releaseStore = FileCatalogReleaseStore(File(applicationContext.filesDir, "catalog")),
    )
    val metadataStore = FileGameMetadataStore(File(applicationContext.filesDir, "game_metadata"))
    val repository = AndroidCatalogRepository(coordinator, metadataStore)

    /**
     * Each use case is built on the single repository above, so they all see the same coordinator
     * and metadata store.
     */
    val observeCatalogEntries = ObserveCatalogEntriesUseCase(repository)
    val refreshCatalog = RefreshCatalogUseCase(repository)
    val getCatalogPage = GetCatalogPageUseCase(repository)
    val getGameDetail = GetCatalogGameDetailUseCase(repository)
    val getCatalogCategories = GetCatalogCategoriesUseCase(repository)
    val getRunProfiles = GetRunProfilesUseCase(repository)

    /**
     * Returns the trimmed manifest meta-data value, or null when it is missing, blank, or the
     * lookup throws.
     */
    private fun configuredServerUrl(): String? {
        // The getApplicationInfo overload that takes an int flag is deprecated on newer Android
        // API levels.
        @Suppress("DEPRECATION")
        val configured = runCatching {
            applicationContext.packageManager.getApplicationInfo(
                applicationContext.packageName,
                PackageManager.GET_META_DATA,
            ).metaData?.getString("com.aijiku.winns.CATALOG_SERVER_URL")
        }.getOrNull()
        return configured
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    companion object {
        // Shared by the instances of one process, so that a release signed with the development
        // key that an earlier instance fetched is restored from the cache by a later one.
        private val trustedKeys = ConcurrentHashMap(FixedCatalogTrustRoots.getAllTrustedKeys())
    }
}
