package com.quarazo.player.media

import java.io.File
import java.security.MessageDigest

/**
 * The player's local media cache: plain files under one cache directory, named by manifest item id.
 * Pure file I/O — no Android classes.
 *
 * Download→checksum-verify→commit lifecycle: bytes land in [tempFor] under ".tmp"; only
 * [verifyAndCommit] promotes a download to cached state, and only on a SHA-256 match — a mismatch
 * deletes the temp so a corrupt file is never cached. [fileFor] existing therefore means "cached and
 * verified".
 */
class MediaCache(private val rootDir: File) {
    init {
        rootDir.mkdirs()
    }

    /** The committed (verified) file for [mediaId]. Exists only after a successful [verifyAndCommit]. */
    fun fileFor(mediaId: String): File = File(rootDir, mediaId)

    /** The in-flight download destination for [mediaId]. */
    fun tempFor(mediaId: String): File = File(rootDir, "$mediaId.tmp")

    /** Committed media ids on disk. */
    fun idsOnDisk(): Set<String> =
        rootDir.listFiles().orEmpty()
            .filter { it.isFile && !it.name.endsWith(".tmp") }
            .map { it.name }
            .toSet()

    /**
     * Verify [mediaId]'s temp download against [expectedSha256] and, on match, promote it to the
     * cached file. Returns false on a missing temp, and deletes the temp on a mismatch.
     */
    fun verifyAndCommit(
        mediaId: String,
        expectedSha256: String,
    ): Boolean {
        val temp = tempFor(mediaId)
        if (!temp.exists()) return false
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is streamed in 64 KiB chunks, so large media is never held in memory whole.
        temp.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        // This gives two lowercase hex digits per byte, 64 characters in all. The comparison
        // ignores case, so an uppercase expected hash still matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            temp.delete() // never cache a corrupt download
            return false
        }
        val committed = fileFor(mediaId)
        // The old committed file is removed before the rename. If renameTo fails, false is
        // returned with the temp left in place and no committed file.
        committed.delete()
        return temp.renameTo(committed)
    }

    /** Delete the committed file and any temp for [mediaId]. */
    fun delete(mediaId: String) {
        fileFor(mediaId).delete()
        tempFor(mediaId).delete()
    }

    /**
     * Sweep orphaned download temps. Only files at least [maxAgeMs] old are removed, so a download
     * still in flight (its temp freshly written) is not reaped. Returns the count removed. [nowMs] is
     * injected so the age filter is testable without sleeping.
     */
    fun sweepStaleTemps(
        maxAgeMs: Long = DEFAULT_TMP_MAX_AGE_MS,
        nowMs: Long = System.currentTimeMillis(),
    ): Int {
        var removed = 0
        // A temp whose age exactly equals maxAgeMs is removed. One with a future modification time
        // has a negative age and is kept.
        rootDir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".tmp") && nowMs - it.lastModified() >= maxAgeMs }
            .forEach { if (it.delete()) removed++ }
        // Only deletions that succeeded are counted.
        return removed
    }

    /** Free bytes available to the cache. */
    fun freeBytes(): Long = rootDir.usableSpace

    /**
     * One day is 86_400_000 ms.
     */
    companion object {
        // One day.
        const val DEFAULT_TMP_MAX_AGE_MS = 24 * 60 * 60 * 1000L
    }
}
