/*
 * Publishes the fixture game through GameArchivePublishExecutor.executeLazy, optionally damages
 * the provider's contents, then lists the catalog with GameArchiveCatalogReader. The two tests
 * compare a clean listing with one whose game index was overwritten.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The cloud library lists each game index the provider discovers, range-downloads it and keeps
 * only cards that validate; an unreadable card is quarantined instead of failing the listing.
 */
class CloudCatalogReadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val provider = InMemoryArchiveProvider()
    private val fixture = GameFixture()

    /**
     * Both casts require success: publishing must return Published and the listing must return
     * Completed, even when tamper breaks a card in between.
     */
    private fun publishAndRead(tamper: () -> Unit = {}) = runBlocking {
        GameArchivePublishExecutor(provider, FileArchiveTransferCheckpointStore(folder.root.toPath()))
            .executeLazy(fixture.publishRequest()) as GameArchivePublishResult.Published
        tamper()
        GameArchiveCatalogReader(provider).read(GameFixture.rootContext, GameFixture.scope) as GameArchiveCatalogReadResult.Completed
    }

    @Test
    fun publishedGameIsListedWithItsRestorableVersion() {
        val catalog = publishAndRead()

        val card = catalog.games.single()
        assertEquals(fixture.gameId, card.index.gameId)
        assertEquals(fixture.backupId, card.index.archives.single().backupId)
        assertTrue(card.remoteIndex.verifiedForLocalRelease)
        assertEquals(0, catalog.quarantinedEntries)
    }

    @Test
    fun unreadableIndexCardIsQuarantined() {
        val catalog = publishAndRead {
            // Overwrites the game index with JSON that has only a schemaVersion. The card then
            // fails validation and is counted as quarantined instead of listed.
            provider.put(GameArchiveLayoutV1.gameIndex(fixture.gameId), "{\"schemaVersion\":1}".toByteArray())
        }

        assertTrue(catalog.games.isEmpty())
        assertEquals(1, catalog.quarantinedEntries)
    }
}
