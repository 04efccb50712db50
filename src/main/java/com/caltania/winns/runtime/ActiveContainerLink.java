/*
 * Makes one container directory the active one for a user by pointing home/<user> at
 * home/<user>-<id> through a relative symlink, swapped in with an atomic rename. If a real file or
 * directory sits at home/<user>, it is first moved aside under a hidden recovered name. That path
 * is returned to the caller, and it is moved back if the swap fails while the alias is absent. The
 * method is synchronized on the class, so activations within one process never interleave.
 */
package com.caltania.winns.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Publishes one container directory through an atomic home/<user> symlink. */
public abstract class ActiveContainerLink {
    public static synchronized File activate(File homeDirectory, String user, int containerId) throws IOException {
        // The pattern keeps every name built from user below a single path component inside home.
        if (containerId <= 0 || !user.matches("[A-Za-z0-9_-]+")) throw new IOException("Invalid container identity");
        Path home = homeDirectory.toPath().toRealPath();
        Path target = home.resolve(user + "-" + containerId);
        if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Selected container directory is missing or indirect");
        Path active = home.resolve(user);
        // Returns null with no changes when the alias already resolves to the selected directory.
        if (Files.isSymbolicLink(active) && active.toFile().getCanonicalFile().equals(target.toFile())) return null;

        Path temporary = home.resolve("." + user + "-activation-" + UUID.randomUUID());
        try {
            // The link text is only the directory name, so it resolves relative to home.
            Files.createSymbolicLink(temporary, target.getFileName());
            Path preserved = null;
            if (Files.exists(active, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isSymbolicLink(active)) {
                    preserved = home.resolve("." + user + "-recovered-" + UUID.randomUUID());
                    Files.move(active, preserved, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            try {
                // With ATOMIC_MOVE, REPLACE_EXISTING swaps out an existing symlink in one rename,
                // leaving no moment without an alias.
                Files.move(temporary, active, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) {
                if (preserved != null && !Files.exists(active, LinkOption.NOFOLLOW_LINKS)) {
                    try { Files.move(preserved, active, StandardCopyOption.ATOMIC_MOVE); }
                    catch (IOException rollbackError) { error.addSuppressed(rollbackError); }
                }
                throw error;
            }
            if (!Files.isSymbolicLink(active) || !active.toRealPath().equals(target.toRealPath())) throw new IOException("Active container alias verification failed");
            return preserved == null ? null : preserved.toFile();
        } finally {
            // After a successful move the temporary name no longer exists, so this only removes a
            // link left behind by a failure.
            Files.deleteIfExists(temporary);
        }
    }
}
