/*
 * Tests SavePlanScanner on a temporary tree holding slot1.sav (10 bytes), profiles/user.sav (12
 * bytes) and debug.log. Each scan first authorizes the plan at NOW, then scans with default limits
 * and a clock that may be set later. The tests check that included files are listed under the rule
 * namespace with counts and byte totals. Missing and empty targets are plain outcomes. Expiry,
 * depth and entry limits, bad patterns, unsupported kinds, hard links and symbolic links each fail
 * with their own reason.
 */
package dev.obnofen.data.save.scan

import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.data.save.SaveTestPlans
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import java.nio.file.Path

class SavePlanScannerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var root: Path
    private lateinit var saves: Path

    @Before
    fun layOutSaves() {
        root = folder.root.toPath().toRealPath()
        saves = Files.createDirectories(root.resolve("drive_c/Saves"))
        Files.writeString(saves.resolve("slot1.sav"), "first slot")
        Files.createDirectories(saves.resolve("profiles"))
        Files.writeString(saves.resolve("profiles/user.sav"), "profile data")
        Files.writeString(saves.resolve("debug.log"), "not a save")
    }

    /**
     * Authorization always happens at NOW; only the scanner's clock takes now, so a later value
     * can expire the grant mid-scan.
     */
    private fun scan(plan: SaveScanPlan, now: Long = SaveTestPlans.NOW): PlanScanResult = runBlocking {
        SavePlanScanner(SaveExecutionLimits(), { now }).scan(SaveTestPlans.authorized(plan))
    }

    private fun failed(failure: SaveScanFailure, state: SaveRuleScanState = SaveRuleScanState.FAILED) =
        SaveRuleScanOutcome("rule.saves", state, failure = failure)

    @Test
    fun aDirectoryPlanListsIncludedFilesUnderTheRuleNamespace() {
        val result = scan(SaveTestPlans.plan(root, saves, glob = "**/*.sav"))
        val namespace = ruleNamespace("rule.saves")
        // Two matching files with 10 + 12 = 22 bytes; debug.log is left out by the glob.
        assertEquals(SaveRuleScanOutcome("rule.saves", SaveRuleScanState.READY, 2, 22L), result.outcome)
        // Paths are expected in lexicographic order, so profiles/user.sav precedes slot1.sav.
        assertEquals(listOf("rules/$namespace/profiles/user.sav", "rules/$namespace/slot1.sav"), result.files.map { it.logicalPath.value })
        // Every listed entry counts, including the directory and the unmatched log.
        assertEquals(4, result.visitedEntryCount)
        // Non-recursive, so profiles is not entered and only slot1.sav matches.
        val nonRecursive = scan(SaveTestPlans.plan(root, saves, glob = "*.sav", recursive = false))
        assertEquals(listOf("rules/$namespace/slot1.sav"), nonRecursive.files.map { it.logicalPath.value })
        // No glob, so everything is included except the whole profiles subtree and the log.
        val excluded = scan(SaveTestPlans.plan(root, saves, excludes = listOf("profiles", "*.log")))
        assertEquals(listOf("rules/$namespace/slot1.sav"), excluded.files.map { it.logicalPath.value })
    }

    @Test
    fun missingAndEmptyTargetsAreOutcomesNotFailures() {
        assertEquals(SaveRuleScanOutcome("rule.saves", SaveRuleScanState.MISSING), scan(SaveTestPlans.plan(root, root.resolve("drive_c/Absent"))).outcome)
        val empty = Files.createDirectories(root.resolve("drive_c/Empty"))
        assertEquals(SaveRuleScanOutcome("rule.saves", SaveRuleScanState.EMPTY), scan(SaveTestPlans.plan(root, empty)).outcome)
    }

    @Test
    fun linksLimitsAndExpiryStopTheScan() {
        // Authorized at NOW but scanned at EXPIRES, when the grant is no longer fresh.
        assertEquals(failed(SaveScanFailure.AUTHORIZATION_EXPIRED), scan(SaveTestPlans.plan(root, saves), now = SaveTestPlans.EXPIRES).outcome)
        // profiles/user.sav sits at depth 2, one beyond the limit.
        assertEquals(failed(SaveScanFailure.DEPTH_LIMIT), scan(SaveTestPlans.plan(root, saves, maxDepth = 1)).outcome)
        // Four entries are visited, one more than allowed.
        assertEquals(failed(SaveScanFailure.ENTRY_LIMIT), scan(SaveTestPlans.plan(root, saves, maxEntries = 3)).outcome)
        // Excludes make no sense on a single-file plan and are refused as a pattern error.
        assertEquals(failed(SaveScanFailure.INVALID_PATTERN), scan(SaveTestPlans.plan(root, saves.resolve("slot1.sav"), kind = SavePathKind.FILE, excludes = listOf("*.log"))).outcome)
        // A registry plan is marked UNSUPPORTED, not FAILED.
        assertEquals(failed(SaveScanFailure.UNSUPPORTED_RULE, SaveRuleScanState.UNSUPPORTED), scan(SaveTestPlans.plan(root, saves, kind = SavePathKind.REGISTRY)).outcome)
        // A second name for slot1.sav makes its link count two; it is removed before the next
        // case.
        Files.createLink(saves.resolve("profiles/copy.sav"), saves.resolve("slot1.sav"))
        assertEquals(failed(SaveScanFailure.HARD_LINK), scan(SaveTestPlans.plan(root, saves)).outcome)
        Files.delete(saves.resolve("profiles/copy.sav"))
        // A link inside the target pointing out of it, to the temporary root.
        Files.createSymbolicLink(saves.resolve("escape"), folder.root.toPath())
        assertEquals(failed(SaveScanFailure.SYMBOLIC_LINK), scan(SaveTestPlans.plan(root, saves)).outcome)
    }
}
