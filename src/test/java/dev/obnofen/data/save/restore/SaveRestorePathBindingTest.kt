/*
 * Tests SaveRestorePathBinding.bind, which maps snapshot entries of the form
 * rules/<namespace>/<path> back to destinations under the targets of the given plans. Two plans
 * are used: a directory plan for .sav files, with an excluded cache folder and depth 2, and a
 * single-file plan for config.ini. One entry a plan would not have captured, an ambiguous plan set
 * or a target outside its root rejects the whole set, not just that entry.
 */
package dev.obnofen.data.save.restore

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.data.save.SaveTestPlans
import dev.obnofen.data.save.scan.ruleNamespace
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.file.Path

class SaveRestorePathBindingTest {
    private val root = Path.of("/data/user/0/app/files/rootfs/home/xuser-7/.wine")
    private val saves = root.resolve("drive_c/Saves")
    /**
     * Depth 2 allows profiles/user.sav but not a/b/deep.sav.
     */
    private val directory = SaveTestPlans.plan(root, saves, glob = "**/*.sav", excludes = listOf("cache/**"), maxDepth = 2)
    private val single = SaveTestPlans.plan(root, root.resolve("drive_c/config.ini"), kind = SavePathKind.FILE, ruleId = "rule.config")

    /**
     * Builds the logical path the scanner gives a file of that rule.
     */
    private fun entry(ruleId: String, path: String) = "rules/${ruleNamespace(ruleId)}/$path"

    private fun bind(vararg paths: String) = SaveRestorePathBinding.bind(listOf(directory, single), paths.map(PortableRelativePath::parse))

    @Test
    fun snapshotEntriesAreBoundBeneathTheirPlannedTargets() {
        // The file plan's entry maps to the target file itself; the directory plan's entry
        // resolves beneath its target folder.
        val bound = bind(entry("rule.saves", "profiles/user.sav"), entry("rule.config", "config.ini")) as SaveRestorePathBindingResult.Bound
        assertEquals(
            listOf(root.resolve("drive_c/config.ini"), saves.resolve("profiles/user.sav")).sortedBy { it.toString() },
            bound.paths.map { it.destinationPath }.sortedBy { it.toString() },
        )
        // Each binding keeps the plan's allowed root, here the same root for both.
        assertEquals(setOf(root), bound.paths.map { it.allowedRoot }.toSet())
    }

    @Test
    fun entriesThePlansWouldNotHaveCapturedRejectTheWholeSet() {
        val good = entry("rule.saves", "slot1.sav")
        // Bad entries: an unknown rule, a missing rules prefix, a glob miss, an excluded path, one
        // nesting too deep, and a file-plan entry under another name. Each is paired with a good
        // entry, and the whole set must still be rejected.
        listOf(
            entry("rule.unknown", "slot1.sav"),
            "saves/slot1.sav",
            entry("rule.saves", "notes.txt"),
            entry("rule.saves", "cache/old.sav"),
            entry("rule.saves", "a/b/deep.sav"),
            entry("rule.config", "other.ini"),
        ).forEach { bad -> assertEquals(SaveRestorePathBindingResult.Rejected, bind(good, bad)) }
        // Two entries that collide on a case-insensitive filesystem.
        assertEquals(SaveRestorePathBindingResult.Rejected, bind(good, entry("rule.saves", "SLOT1.sav")))
        // Two plans for the same rule make the namespace ambiguous, so even a good entry is
        // rejected.
        assertEquals(SaveRestorePathBindingResult.Rejected, SaveRestorePathBinding.bind(listOf(directory, directory), listOf(PortableRelativePath.parse(good))))
        val escaping = directory.copy(targetPath = "/data/user/0/app/files/other")
        // A plan whose target lies outside its root rejects binding as a whole.
        assertEquals(SaveRestorePathBindingResult.Rejected, SaveRestorePathBinding.bind(listOf(escaping), listOf(PortableRelativePath.parse(good))))
    }
}
