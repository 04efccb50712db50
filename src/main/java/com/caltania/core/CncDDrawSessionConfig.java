/*
 * Maintains a canonical cnc-ddraw INI file and derives per-session copies of it that carry a
 * frame-rate cap. ensureCanonical writes the bundled bytes to the canonical path when that file is
 * missing, empty, or a strict prefix of the bundled content, compared either byte for byte or
 * after masking maxfps values. It keeps any other usable file as is and throws on malformed
 * content. write reads the canonical file, runs it through
 * FrameRateLimitPolicy.enforceCncDDrawConfig and publishes the result to a separate session path,
 * so it needs the canonical file to exist first. Both methods write through publishAtomically,
 * which stages a temp file beside the target, moves it into place and checks a SHA-256 of the
 * bytes read back.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CncDDrawSessionConfig {
    /**
     * Matches a line holding only the [ddraw] header, in any letter case, with optional spaces or
     * tabs, an optional ';' comment and an optional CR. Finding it is the whole test for usable
     * content.
     */
    private static final Pattern GLOBAL_SECTION = Pattern.compile(
            "(?im)^[\\t ]*\\[ddraw\\][\\t ]*(?:;[^\\r\\n]*)?\\r?$");
    /**
     * Matches the start of any maxfps assignment, whatever its value. The bundled config must
     * contain at least one.
     */
    private static final Pattern MAX_FPS_LINE = Pattern.compile(
            "(?im)^[\\t ]*maxfps[\\t ]*=");
    /**
     * Splits a maxfps line into the key with '=' and spacing, the value up to any ';', trailing
     * spacing plus comment, and an optional CR, so only the value can be replaced.
     */
    private static final Pattern MAX_FPS_VALUE_LINE = Pattern.compile(
            "(?im)^([\\t ]*maxfps[\\t ]*=[\\t ]*)([^;\\r\\n]*?)([\\t ]*(?:;[^\\r\\n]*)?)(\\r?)$");

    public static void enforceEnvironment(EnvVars envVars) {
        // The other methods here take the canonical path as a File and do not read this value.
        envVars.put("CNC_DDRAW_CONFIG_FILE", "C:\\ProgramData\\cnc-ddraw\\ddraw.winns.ini");
    }

    /**
     * Publishes the bundled config when the canonical file is absent, empty, or a legacy
     * prefix of the bundled config. Any other existing canonical file is kept as it is.
     */
    public static void ensureCanonical(byte[] bundledConfig, File canonicalFile) {
        // A null bundled array is rejected here, because isUsableContent returns false for null.
        if (!isUsableBundledContent(bundledConfig) || canonicalFile == null) {
            throw new IllegalStateException("Bundled cnc-ddraw config is unavailable or invalid");
        }
        if (!canonicalFile.exists()) {
            publishAtomically(canonicalFile.toPath(), bundledConfig);
            return;
        }
        // A directory or other non-regular entry at the path is an error rather than something to
        // replace.
        if (!canonicalFile.isFile()) {
            throw new IllegalStateException("Existing cnc-ddraw canonical path is not a file");
        }

        byte[] existing;
        try {
            existing = Files.readAllBytes(canonicalFile.toPath());
        } catch (IOException error) {
            throw new IllegalStateException("Unable to read existing cnc-ddraw canonical config", error);
        }
        // For example, an existing file equal to the bundled text minus its last lines is
        // replaced. An identical file is not, because both prefix checks are strict, so it falls
        // through and is kept.
        if (existing.length == 0 || isLegacyAssetPrefix(existing, bundledConfig)) {
            publishAtomically(canonicalFile.toPath(), bundledConfig);
            return;
        }
        // Reaching here means the file differs from the bundled content without being a prefix of
        // it. If it still has a [ddraw] header, it is kept unchanged.
        if (!isUsableContent(existing)) {
            throw new IllegalStateException(
                    "Existing cnc-ddraw canonical config is malformed; refusing to overwrite it");
        }
    }

    public static void write(File canonicalFile, File sessionFile, int frameRateLimitHz) {
        if (canonicalFile == null || !canonicalFile.isFile() || sessionFile == null) {
            throw new IllegalStateException("cnc-ddraw canonical config is unavailable");
        }
        // Normalizing both paths catches '.' and '..' segments that point at the same file.
        // Symbolic links are not resolved.
        Path canonicalPath = canonicalFile.toPath().toAbsolutePath().normalize();
        Path sessionPath = sessionFile.toPath().toAbsolutePath().normalize();
        if (canonicalPath.equals(sessionPath)) {
            throw new IllegalStateException(
                    "cnc-ddraw session config must not replace canonical config");
        }

        try {
            byte[] canonicalBytes = Files.readAllBytes(canonicalPath);
            if (!isUsableContent(canonicalBytes)) {
                throw new IOException("cnc-ddraw canonical config is empty or malformed");
            }
            String canonical = decode(canonicalBytes);
            String derived = FrameRateLimitPolicy.enforceCncDDrawConfig(
                    canonical, frameRateLimitHz);
            // The result is written as UTF-8 without a BOM, because decode has already removed any
            // leading BOM.
            publishAtomically(sessionPath, derived.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException(
                    "Unable to publish cnc-ddraw session config", error);
        }
    }

    private static boolean isUsableBundledContent(byte[] content) {
        // Bundled content needs both a [ddraw] header and a maxfps line, so the session derivation
        // always has a value to clamp.
        if (!isUsableContent(content)) return false;
        String decoded = decode(content);
        return MAX_FPS_LINE.matcher(decoded).find();
    }

    private static boolean isUsableContent(byte[] content) {
        if (content == null || content.length == 0) return false;
        String decoded = decode(content);
        return GLOBAL_SECTION.matcher(decoded).find();
    }

    private static String decode(byte[] content) {
        String decoded = new String(content, StandardCharsets.UTF_8);
        // Dropping a leading BOM lets the ^-anchored patterns match the first line.
        if (!decoded.isEmpty() && decoded.charAt(0) == '\uFEFF') {
            return decoded.substring(1);
        }
        return decoded;
    }

    private static boolean isStrictPrefix(byte[] candidate, byte[] complete) {
        // For example, a 10-byte candidate that equals the first 10 bytes of a 12-byte array
        // passes. Equal arrays fail.
        return candidate.length < complete.length
                && Arrays.equals(candidate, Arrays.copyOf(complete, candidate.length));
    }

    private static boolean isLegacyAssetPrefix(byte[] candidate, byte[] complete) {
        if (isStrictPrefix(candidate, complete)) return true;
        // Masking the values lets an older copy whose maxfps differs still count as a prefix.
        // "maxfps=30" and "maxfps=144" both become "maxfps=<winns-maxfps>".
        String normalizedCandidate = normalizeMaxFps(decode(candidate));
        String normalizedComplete = normalizeMaxFps(decode(complete));
        return normalizedCandidate.length() < normalizedComplete.length()
                && normalizedComplete.startsWith(normalizedCandidate);
    }

    private static String normalizeMaxFps(String content) {
        Matcher matcher = MAX_FPS_VALUE_LINE.matcher(content);
        StringBuffer normalized = new StringBuffer(content.length());
        while (matcher.find()) {
            // quoteReplacement stops '$' or '\' in the captured text from being read as group
            // references.
            matcher.appendReplacement(normalized, Matcher.quoteReplacement(
                    matcher.group(1) + "<winns-maxfps>" + matcher.group(3) + matcher.group(4)));
        }
        matcher.appendTail(normalized);
        return normalized.toString();
    }

    private static void publishAtomically(Path destination, byte[] content) {
        Path temporary = null;
        boolean published = false;
        try {
            Path normalizedDestination = destination.toAbsolutePath().normalize();
            Path parent = normalizedDestination.getParent();
            if (parent == null) throw new IOException("cnc-ddraw config has no parent directory");
            Files.createDirectories(parent);
            // Creating the temp file in the destination directory keeps the move on one
            // filesystem. ATOMIC_MOVE throws rather than falling back to a copy when it cannot
            // rename atomically.
            temporary = Files.createTempFile(parent, ".ddraw.winns.", ".tmp");
            try (FileChannel channel = FileChannel.open(
                    temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(content);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Forces data and metadata to storage before the rename, so the published name
                // does not point at unwritten content.
                channel.force(true);
            }
            Files.move(temporary, normalizedDestination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // After the move the temp path no longer exists. The digest check below can still
            // throw, but the destination already holds the new bytes.
            temporary = null;
            published = true;

            byte[] reread = Files.readAllBytes(normalizedDestination);
            // Reading the file back confirms what is on disk matches what was written. isEqual
            // compares the full digests.
            if (!MessageDigest.isEqual(sha256(content), sha256(reread))) {
                throw new IOException("cnc-ddraw config digest mismatch after atomic publish");
            }
        } catch (IOException error) {
            throw new IllegalStateException("Unable to atomically publish cnc-ddraw config", error);
        } finally {
            // Cleanup runs only when the move did not happen. Delete failures are ignored so the
            // original exception propagates.
            if (!published && temporary != null) {
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
            }
        }
    }

    private static byte[] sha256(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
