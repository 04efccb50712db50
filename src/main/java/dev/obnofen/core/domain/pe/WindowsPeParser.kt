package dev.obnofen.core.domain.pe

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Safe, read-only parser for Windows Portable Executable files.
 * 
 * Analyzes PE headers, checks sections, and decodes VS_VERSION_INFO strings like
 * ProductName, CompanyName, etc. It does NOT execute or map the file into memory.
 */
object WindowsPeParser {

    private val INNO_SIGNATURE = "Inno Setup".toByteArray(Charsets.ISO_8859_1)
    private val NSIS_SIGNATURE = "NullsoftInst".toByteArray(Charsets.ISO_8859_1)
    private val INSTALLSHIELD_SIGNATURE = "InstallShield".toByteArray(Charsets.ISO_8859_1)

    // Standard VS_VERSION_INFO keys to extract
    private val TARGET_KEYS = listOf(
        "ProductName",
        "FileDescription",
        "CompanyName",
        "OriginalFilename"
    )

    /**
     * Parse the given file as a Windows PE file.
     * Returns [WindowsPeMetadata] if the file is a valid PE, or null otherwise.
     */
    fun parse(file: File): WindowsPeMetadata? {
        if (!file.exists() || !file.isFile) return null
        // Rejected before reading; the DOS header alone needs 64 bytes.
        if (file.length() < 128) return null

        // Any exception from here on, including readFully running past end of file, becomes null
        // through the catch below.
        return try {
            RandomAccessFile(file, "r").use { raf ->
                // 1. Read DOS Header (first 64 bytes)
                val dosHeader = ByteArray(64)
                raf.seek(0)
                raf.readFully(dosHeader)

                // Validates "MZ" signature
                if (dosHeader[0] != 'M'.toByte() || dosHeader[1] != 'Z'.toByte()) {
                    return null
                }

                // Read PE header offset (at 0x3C, 4 bytes, little-endian)
                val peOffset = ByteBuffer.wrap(dosHeader, 0x3C, 4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .int
                    .toLong()

                // The 24-byte PE signature and COFF header must fit before end of file.
                if (peOffset <= 0 || peOffset >= file.length() - 24) {
                    return null
                }

                // 2. Read PE signature and COFF header
                val peHeader = ByteArray(24)
                raf.seek(peOffset)
                raf.readFully(peHeader)

                // Validates "PE\0\0" signature
                if (peHeader[0] != 'P'.toByte() || peHeader[1] != 'E'.toByte() || 
                    peHeader[2] != 0.toByte() || peHeader[3] != 0.toByte()) {
                    return null
                }

                val buf = ByteBuffer.wrap(peHeader).order(ByteOrder.LITTLE_ENDIAN)
                buf.position(4)
                buf.short // Skip Machine
                // Shorts are signed; masking with 0xFFFF keeps counts above 32767 positive.
                val numberOfSections = buf.short.toInt() and 0xFFFF
                buf.position(buf.position() + 12) // Skip TimeDateStamp, PointerToSymbolTable, NumberOfSymbols
                val sizeOfOptionalHeader = buf.short.toInt() and 0xFFFF

                if (sizeOfOptionalHeader <= 0) {
                    return null
                }

                // 3. Read Optional Header
                val optHeaderBytes = ByteArray(sizeOfOptionalHeader)
                raf.seek(peOffset + 24)
                raf.readFully(optHeaderBytes)

                val optBuf = ByteBuffer.wrap(optHeaderBytes).order(ByteOrder.LITTLE_ENDIAN)
                val magic = optBuf.short.toInt() and 0xFFFF
                // Any magic other than 0x20B is treated as 32-bit PE32.
                val is64Bit = magic == 0x20B // PE32+

                // Data directories start after standard header fields
                // Standard offset are 96 for PE32, 112 for PE32+
                val dataDirOffset = if (is64Bit) 112 else 96
                
                // Resource table is the third data directory (Export, Import, Resource, ...)
                // Index of resource table is 2, so each directory is 8 bytes: RVA (4 bytes), Size (4 bytes)
                var resourceRva = 0
                // The resource entry is the third 8-byte directory, at dataDirOffset + 16, and +
                // 24 covers that whole entry. Example: for PE32 the RVA is read at offset 112 of
                // the optional header.
                if (optHeaderBytes.size >= dataDirOffset + 24) {
                    optBuf.position(dataDirOffset + 16)
                    resourceRva = optBuf.int
                }

                // 4. Parse Section Headers to find the .rsrc section
                val sectionHeadersOffset = peOffset + 24 + sizeOfOptionalHeader
                // Each section header is 40 bytes: an 8-byte name, then VirtualSize,
                // VirtualAddress, SizeOfRawData and PointerToRawData as 4-byte values.
                val sectionBytes = ByteArray(numberOfSections * 40)
                raf.seek(sectionHeadersOffset)
                raf.readFully(sectionBytes)

                var resourceFileOffset = 0L
                var resourceRawSize = 0L

                val secBuf = ByteBuffer.wrap(sectionBytes).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until numberOfSections) {
                    secBuf.position(i * 40)
                    // Section name is 8 bytes
                    val nameBytes = ByteArray(8)
                    secBuf.get(nameBytes)
                    val sectionName = String(nameBytes, Charsets.ISO_8859_1).trimEnd('\u0000')
                    
                    val virtualSize = secBuf.int.toLong() and 0xFFFFFFFFL
                    val virtualAddress = secBuf.int.toLong() and 0xFFFFFFFFL
                    val sizeOfRawData = secBuf.int.toLong() and 0xFFFFFFFFL
                    val pointerToRawData = secBuf.int.toLong() and 0xFFFFFFFFL

                    // Maps the RVA to a file offset. Example: RVA 0x5000 in a section at VA 0x4000
                    // with raw data at 0x1200 gives 0x2200. A match ends the loop and overrides
                    // any earlier .rsrc fallback.
                    if (resourceRva > 0 && virtualAddress <= resourceRva && 
                        resourceRva < virtualAddress + maxOf(virtualSize, sizeOfRawData)) {
                        // Found section matching resource RVA
                        resourceFileOffset = pointerToRawData + (resourceRva - virtualAddress)
                        resourceRawSize = minOf(maxOf(sizeOfRawData - (resourceRva - virtualAddress), 0L), 2 * 1024 * 1024L) // Limit to 2 MB for resources
                        break
                    } else if (sectionName.startsWith(".rsrc", ignoreCase = true) && resourceFileOffset == 0L) {
                        // Fall back to .rsrc section header pointer
                        resourceFileOffset = pointerToRawData
                        // The name fallback applies only while no offset is set, so the first
                        // .rsrc section wins unless a later RVA match replaces it.
                        resourceRawSize = minOf(sizeOfRawData, 2 * 1024 * 1024L)
                    }
                }

                // Fallback: If neither matching .rsrc section nor direct resource RVA exists, scan a safe limited range
                val scanLimit = if (resourceFileOffset > 0 && resourceRawSize > 0) {
                    resourceRawSize.toInt()
                } else {
                    // Safe to read entire file up to 1 MB to scan for metadata and signatures
                    minOf(file.length(), 1024 * 1024L).toInt()
                }
                val scanOffset = if (resourceFileOffset > 0) resourceFileOffset else 0L

                // 5. Scan file bytes for signatures and decode strings
                val resourceBytes = ByteArray(scanLimit)
                // If scanOffset + scanLimit passes end of file, readFully throws and parse returns
                // null.
                raf.seek(scanOffset)
                raf.readFully(resourceBytes)

                // Extract strings from PE resources data / Version Info block
                val stringValues = extractVersionStrings(resourceBytes)

                // 6. Detect installer wrappers
                val hasInnoSig = containsPattern(resourceBytes, INNO_SIGNATURE)
                val hasNsisSig = containsPattern(resourceBytes, NSIS_SIGNATURE)
                val hasInstallShieldSig = containsPattern(resourceBytes, INSTALLSHIELD_SIGNATURE)

                // Branch order matters: a name containing "setup" without an Inno signature yields
                // GENERIC_INSTALLER even when NSIS or InstallShield signatures are present.
                val installerType = when {
                    hasInnoSig || file.name.contains("setup", ignoreCase = true) -> {
                        if (hasInnoSig) InstallerType.INNO_SETUP else InstallerType.GENERIC_INSTALLER
                    }
                    hasNsisSig -> InstallerType.NSIS
                    hasInstallShieldSig -> InstallerType.INSTALL_SHIELD
                    else -> InstallerType.NONE
                }

                // 7. Safely determine if this is an installer
                val fileNameLower = file.nameWithoutExtension.lowercase()
                // Any detected installer type counts; otherwise only file name patterns decide.
                val isInstaller = if (installerType != InstallerType.NONE) {
                    true
                } else {
                    fileNameLower.startsWith("setup") || 
                    fileNameLower.endsWith("setup") || 
                    fileNameLower.contains("installer") ||
                    fileNameLower.contains("unins")
                }

                WindowsPeMetadata(
                    productName = stringValues["ProductName"]?.takeIf { it.isNotBlank() },
                    fileDescription = stringValues["FileDescription"]?.takeIf { it.isNotBlank() },
                    companyName = stringValues["CompanyName"]?.takeIf { it.isNotBlank() },
                    originalFilename = stringValues["OriginalFilename"]?.takeIf { it.isNotBlank() },
                    isInstaller = isInstaller,
                    installerType = installerType,
                    is64Bit = is64Bit
                )
            }
        } catch (e: Exception) {
            // Unreadable or malformed files yield null
            null
        }
    }

    /**
     * Extracts strings from raw resource block byte arrays.
     * Version strings in VS_VERSION_INFO are serialized as:
     * [Key WCHAR][Null WCHAR][optional null WCHAR padding][Value WCHAR][Null WCHAR]
     */
    private fun extractVersionStrings(bytes: ByteArray): Map<String, String> {
        val result = mutableMapOf<String, String>()

        for (key in TARGET_KEYS) {
            val keyBytes = key.toByteArray(Charsets.UTF_16LE)
            
            // Look for the key in the UTF-16LE buffer
            val keyIndex = indexOf(bytes, keyBytes)
            // Only the first occurrence of each key is used, wherever it appears in the buffer.
            if (keyIndex != -1) {
                // The value starts after the key's null terminator, padded to a 4-byte boundary
                var valueStart = keyIndex + keyBytes.size + 2
                if (valueStart % 4 != 0) {
                    valueStart += 4 - valueStart % 4
                }

                // At least one full UTF-16 unit must remain after valueStart.
                if (valueStart < bytes.size - 2) {
                    val valueString = readUtf16String(bytes, valueStart)
                    if (valueString.isNotBlank()) {
                        result[key] = valueString
                    }
                }
            }
        }
        return result
    }

    /**
     * Helper to read a null-terminated UTF-16LE string from the byte buffer.
     */
    private fun readUtf16String(bytes: ByteArray, start: Int): String {
        var end = start
        // Steps by 2 bytes, so len is always even; without a terminator the scan stops at the
        // buffer end.
        while (end + 1 < bytes.size) {
            // Null terminator for UTF-16LE is 0x0000
            if (bytes[end] == 0.toByte() && bytes[end + 1] == 0.toByte()) {
                break
            }
            end += 2
        }
        val len = end - start
        // Values over 1024 bytes (512 UTF-16 units) and empty values yield "", which the caller
        // skips as blank.
        if (len <= 0 || len > 1024) return "" // max string bytes guard
        
        return String(bytes, start, len, Charsets.UTF_16LE).trim()
    }

    /**
     * Simple byte scan for a sequence.
     */
    private fun indexOf(source: ByteArray, target: ByteArray): Int {
        // An empty pattern never matches.
        if (target.isEmpty() || source.size < target.size) return -1
        // Naive scan returning the first match; cost grows with buffer size times pattern length.
        for (i in 0..(source.size - target.size)) {
            var match = true
            for (j in target.indices) {
                if (source[i + j] != target[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }

    private fun containsPattern(source: ByteArray, target: ByteArray): Boolean {
        return indexOf(source, target) != -1
    }
}
