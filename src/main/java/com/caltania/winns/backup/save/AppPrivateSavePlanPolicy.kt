package com.caltania.winns.backup.save

import android.content.Context

import dev.obnofen.core.domain.catalog.SaveScanPlan

import java.nio.file.Path

/**
 * Recognizes save plans that stay inside the application's private files directory.
 */
internal class AppPrivateSavePlanPolicy(context: Context) {
    private val privateFilesRoot: Path = context.applicationContext.filesDir.toPath()
        .toAbsolutePath()
        .normalize()

    /**
     * Every candidate must have a canonical allowed root inside the private files
     * directory, a canonical target inside that root, and must not permit symlinks.
     */
    fun supports(plans: Collection<SaveScanPlan>): Boolean =
        plans.isNotEmpty() && plans.all { plan ->
            val allowedRoot = canonicalPrivateRoot(plan.allowedRoot) ?: return@all false
            // The target is held to the same canonical form as the root, so startsWith compares
            // whole path segments.
            val target = canonicalPath(plan.targetPath) ?: return@all false
            target.startsWith(allowedRoot) && !plan.followSymbolicLinks
        }

    internal fun canonicalPrivateRoot(value: String): Path? =
        canonicalPath(value)?.takeIf { it.startsWith(privateFilesRoot) }

    /**
     * An unparseable string gives null. A path with "." or ".." segments is rejected, not
     * resolved.
     */
    private fun canonicalPath(value: String): Path? =
        runCatching { Path.of(value) }.getOrNull()?.takeIf { path ->
            path.isAbsolute && path == path.normalize()
        }
}
