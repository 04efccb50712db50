/*
 * Runs WinNsCatalogServices against a CatalogStubServer that is started from the default seed
 * before each test. The app is flagged debuggable and pointed at the server through the default
 * shared preference catalog_server_url. Most tests first sync the six seed games, then have the
 * server publish a changed release. They check that refreshCatalog either installs it, or fails
 * while both the existing instance and a fresh one still list the cached seed titles. A new
 * WinNsCatalogServices(context) plays the next app start, reading what an earlier instance left in
 * filesDir.
 */
package com.caltania.winns.catalog

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.catalog.CatalogStubServer
import stubserver.catalog.DEFAULT_SEED_PATH

/** The catalog as the app builds it (a debuggable build), against the stub server from stubs/. */
@RunWith(AndroidJUnit4::class)
class WinNsCatalogServicesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: CatalogStubServer
    private val seedTitles = setOf("星海远航", "铁轨与蒸汽", "灯笼谷", "裂隙守卫", "极速弯道", "沙海王朝")

    @Before
    fun startServer() {
        // Marks the application debuggable, matching the debuggable build the class doc describes,
        // before any services are constructed.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        server = CatalogStubServer(File(DEFAULT_SEED_PATH)).start()
        // commit writes the URL synchronously, so it is stored before a test constructs services.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("catalog_server_url", server.baseUrl).commit()
    }

    @After
    fun stopServer() = server.close()

    /**
     * Takes only the first emission of the entries flow, so the result is whatever the instance
     * holds at that moment.
     */
    private fun titles(services: WinNsCatalogServices) =
        runBlocking { services.observeCatalogEntries().first().map { it.title }.toSet() }

    /**
     * A fresh instance whose refresh must report six entries, the size of the seed, before a test
     * changes what the server publishes.
     */
    private fun synced() = WinNsCatalogServices(context).also { services ->
        assertEquals(6, runBlocking { services.refreshCatalog() }.getOrThrow())
    }

    /**
     * A refused release must leave the installed one in place, both for the same instance and for
     * a new one that reads the cache.
     */
    private fun assertRefusedAndCacheKept(services: WinNsCatalogServices) {
        assertTrue(runBlocking { services.refreshCatalog() }.isFailure)
        assertEquals(seedTitles, titles(services))
        assertEquals(seedTitles, titles(WinNsCatalogServices(context)))
    }

    @Test
    fun syncInstallsSignedReleaseAndNewInstanceRestoresItFromCache() {
        assertEquals(seedTitles, titles(synced()))
        // The installed release is persisted under filesDir, and the new instance below restores
        // it from there.
        assertTrue(File(context.filesDir, "catalog/catalog_release.json").isFile)
        val restored = WinNsCatalogServices(context)
        assertEquals(seedTitles, titles(restored))
        val profiles = runBlocking { restored.getRunProfiles("winns.game.steam.2310410") }
        assertEquals(listOf("cp_2310410_1"), profiles.map { it.profileId })
    }

    @Test
    fun nextReleaseInTheChainIsInstalledAndDropsRevokedGames() {
        val services = synced()
        val revoked = mapOf(
            "targetId" to "winns.game.steam.2310410",
            "targetType" to "GAME",
            "reason" to "withdrawn",
            "revokedAtEpochMillis" to System.currentTimeMillis(),
        )
        // Republishes the seed plus one tombstone for 星海远航's id. The refresh then counts five: the
        // six seed games minus the revoked one.
        server.publish(server.seed + ("tombstones" to listOf(revoked)))
        assertEquals(5, runBlocking { services.refreshCatalog() }.getOrThrow())
        assertEquals(seedTitles - "星海远航", titles(WinNsCatalogServices(context)))
    }

    @Test
    fun releaseWithBadSignatureIsRefused() {
        val services = synced()
        // A freshly generated EC P-256 key the client has never seen, so the release's signature
        // does not verify.
        val foreignKey = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().private
        server.publish(signingKey = foreignKey)
        assertRefusedAndCacheKept(services)
    }

    @Test
    fun releaseBreakingTheSequenceOrDigestChainIsRefused() {
        val services = synced()
        // Skipping ahead in the sequence is refused. A release numbered 2 but carrying a different
        // previous digest is refused too, so the chain link is checked and not just the number.
        server.publish(sequenceNumber = 3)
        assertRefusedAndCacheKept(services)
        server.publish(sequenceNumber = 2, previousDigest = "0".repeat(64))
        assertRefusedAndCacheKept(services)
    }

    @Test
    fun expiredReleaseIsRefused() {
        val services = synced()
        // The expiry is set one minute in the past at publish time.
        server.publish(expiresAtEpochMillis = System.currentTimeMillis() - 60_000)
        assertRefusedAndCacheKept(services)
    }

    @Test
    fun runProfileSettingProtectedEnvironmentVariableIsRefused() {
        val services = synced()
        @Suppress("UNCHECKED_CAST")
        val profiles = server.seed["runProfiles"] as List<Map<String, Any?>>
        // Adds LD_PRELOAD to the first run profile's environment variables. The whole release is
        // refused, not only that profile, since the cache keeps all seed titles.
        val hostile = profiles.first() + ("environmentVariables" to mapOf("LD_PRELOAD" to "/data/local/tmp/hook.so"))
        server.publish(server.seed + ("runProfiles" to listOf(hostile) + profiles.drop(1)))
        assertRefusedAndCacheKept(services)
    }

    @Test
    fun offlineTheCacheServes() {
        val services = synced()
        // With the server closed, the refresh still succeeds with the cached count of six, for the
        // old instance and for a new one.
        server.close()
        assertEquals(6, runBlocking { services.refreshCatalog() }.getOrThrow())
        val restored = WinNsCatalogServices(context)
        assertEquals(6, runBlocking { restored.refreshCatalog() }.getOrThrow())
        assertEquals(seedTitles, titles(restored))
    }

    @Test
    fun pagesSearchCategoriesDetailAndProfilesComeFromTheServer() = runBlocking {
        val services = WinNsCatalogServices(context)
        // Pages start at 1; at four per page the six games split 4 + 2, and total counts all six.
        // The three trailing nulls leave the filters unset, and the later calls fill one at a
        // time: a category, a search text, then a list key.
        val first = services.getCatalogPage(1, 4, null, null, null)
        val second = services.getCatalogPage(2, 4, null, null, null)
        assertEquals(6, first.total)
        assertEquals(seedTitles, (first.entries + second.entries).map { it.title }.toSet())
        // Cover URLs are resolved against the server's base URL under /media/covers/.
        assertTrue(first.entries.all { it.coverUrl.startsWith(server.baseUrl + "/media/covers/") })
        assertEquals(listOf("灯笼谷"), services.getCatalogPage(1, 10, null, "灯笼", null).entries.map { it.title })
        assertEquals(
            listOf("铁轨与蒸汽", "沙海王朝"),
            services.getCatalogPage(1, 10, "策略", null, null).entries.map { it.title },
        )
        assertEquals(
            listOf("裂隙守卫", "星海远航", "灯笼谷"),
            services.getCatalogPage(1, 10, null, null, "specials").entries.map { it.title },
        )
        // Categories are compared as an exact list, so both their order and their contents are
        // checked.
        assertEquals(
            listOf("角色扮演", "冒险", "模拟", "策略", "休闲", "独立", "动作", "竞速", "体育"),
            services.getCatalogCategories(),
        )
        // A brand-new instance answers detail and run profiles as well, with no refresh of its
        // own.
        val detail = WinNsCatalogServices(context).getGameDetail("winns.game.steam.2617030")!!
        assertEquals("灯笼谷", detail.title)
        assertEquals("LanternValley", detail.saveMetadata!!.rules.single().pathTemplate)
        assertEquals("2617030", detail.identities.single().externalId)
        val profiles = WinNsCatalogServices(context).getRunProfiles("winns.game.steam.1887650")
        assertEquals(listOf("社区推荐：兼容模式"), profiles.map { it.profileName })
        assertEquals(mapOf("WINEDLLOVERRIDES" to "d3d11=n"), profiles.single().configuration.environmentVariables)
    }
}
