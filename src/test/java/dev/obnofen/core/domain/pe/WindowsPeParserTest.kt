/*
 * Writes small hand-built PE images to a temporary folder and checks what WindowsPeParser.parse
 * reports for them. The pe helper lays out a DOS header, a PE header, an optional header and one
 * resource section. versionStrings fills that section with UTF-16LE key/value pairs. Installer
 * detection is checked both from byte signatures placed in the section and from the file name.
 * Missing or malformed files must make parse return null.
 */
package dev.obnofen.core.domain.pe

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WindowsPeParserTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * TemporaryFolder.newFile throws if the file already exists, so each file written in one test
     * needs its own name.
     */
    private fun write(name: String, bytes: ByteArray): File = folder.newFile(name).also { it.writeBytes(bytes) }

    @Test
    fun readsVersionStringsFromTheResourceSectionOfAPe32File() {
        val resources = versionStrings("ProductName" to "Space Game", "CompanyName" to "Obno Studio")
        val metadata = WindowsPeParser.parse(write("game.exe", pe(resources)))!!

        assertEquals("Space Game", metadata.productName)
        assertEquals("Obno Studio", metadata.companyName)
        // No OriginalFilename key was written, so that field stays null.
        assertNull(metadata.originalFilename)
        // The 0x10B magic written by pe marks a 32-bit image.
        assertFalse(metadata.is64Bit)
        assertFalse(metadata.isInstaller)
        assertEquals(InstallerType.NONE, metadata.installerType)
    }

    @Test
    fun pe32PlusMagicMarksA64BitImage() {
        val metadata = WindowsPeParser.parse(write("game64.exe", pe(versionStrings("ProductName" to "X"), is64Bit = true)))!!

        assertTrue(metadata.is64Bit)
        assertEquals("X", metadata.productName)
    }

    @Test
    fun installerSignaturesAndSetupNamesMarkInstallers() {
        // The signature is placed in the resource bytes as raw ASCII, not as a version string.
        val inno = WindowsPeParser.parse(write("game.exe", pe("Inno Setup Setup Data".toByteArray())))!!
        assertEquals(InstallerType.INNO_SETUP, inno.installerType)
        assertTrue(inno.isInstaller)

        assertEquals(InstallerType.NSIS, WindowsPeParser.parse(write("a.exe", pe("NullsoftInst".toByteArray())))!!.installerType)
        assertEquals(
            InstallerType.INSTALL_SHIELD,
            WindowsPeParser.parse(write("b.exe", pe("InstallShield".toByteArray())))!!.installerType,
        )

        // The resources are empty, but a name containing "Setup" gives GENERIC_INSTALLER.
        val setupByName = WindowsPeParser.parse(write("GameSetup.exe", pe(ByteArray(0))))!!
        assertEquals(InstallerType.GENERIC_INSTALLER, setupByName.installerType)
        // With no signature bytes, this name alone makes isInstaller true while installerType
        // stays NONE.
        val uninstaller = WindowsPeParser.parse(write("unins000.exe", pe(ByteArray(0))))!!
        assertEquals(InstallerType.NONE, uninstaller.installerType)
        assertTrue(uninstaller.isInstaller)
    }

    @Test
    fun rejectsFilesThatAreNotPortableExecutables() {
        // A file that does not exist gives null rather than an exception.
        assertNull(WindowsPeParser.parse(File(folder.root, "missing.exe")))
        // The two bytes hold the MZ mark and nothing else.
        assertNull(WindowsPeParser.parse(write("tiny.exe", "MZ".toByteArray())))

        val noMz = pe(ByteArray(0)).also { it[0] = 'Z'.code.toByte() }
        assertNull(WindowsPeParser.parse(write("nomz.exe", noMz)))

        // PE_OFFSET + 1 is the 'E' of the "PE" signature.
        val noPeSignature = pe(ByteArray(0)).also { it[PE_OFFSET + 1] = 'X'.code.toByte() }
        assertNull(WindowsPeParser.parse(write("nope.exe", noPeSignature)))

        val offsetPastEnd = pe(ByteArray(0))
        // The header pointer at 0x3C is set to the file length, so the PE header would start past
        // the end.
        ByteBuffer.wrap(offsetPastEnd).order(ByteOrder.LITTLE_ENDIAN).putInt(0x3C, offsetPastEnd.size)
        assertNull(WindowsPeParser.parse(write("offset.exe", offsetPastEnd)))

        // The resource section points past the end of the file, so reading it fails.
        val truncated = pe(versionStrings("ProductName" to "Cut")).copyOf(RESOURCE_OFFSET + 16)
        assertNull(WindowsPeParser.parse(write("truncated.exe", truncated)))
    }

    /** UTF-16LE VS_VERSION_INFO string entries: key, terminator, padding to 4 bytes, value, terminator. */
    private fun versionStrings(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // Adds zero bytes until the stream length is a multiple of 4. For example, "Space Game"
        // takes 20 bytes plus a 2-byte terminator (22), so 2 bytes of padding follow.
        fun pad() { while (out.size() % 4 != 0) out.write(0) }
        for ((key, value) in entries) {
            out.write(key.toByteArray(Charsets.UTF_16LE)); out.write(0); out.write(0)
            pad()
            out.write(value.toByteArray(Charsets.UTF_16LE)); out.write(0); out.write(0)
            pad()
        }
        return out.toByteArray()
    }

    /** A minimal PE image: DOS header, PE header, optional header and one .rsrc section holding [resources]. */
    private fun pe(resources: ByteArray, is64Bit: Boolean = false): ByteArray {
        // The section table written below starts right after the optional header, which is 0xE0
        // bytes for PE32 and 0xF0 for PE32+.
        val optionalHeaderSize = if (is64Bit) 0xF0 else 0xE0
        // The buffer is exactly 0x600 bytes. Resources longer than RESOURCE_SIZE would make put
        // throw BufferOverflowException.
        val image = ByteBuffer.allocate(RESOURCE_OFFSET + RESOURCE_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // These absolute puts leave the position at 0. The int at 0x3C points to the PE header at
        // 0x40.
        image.put(0, 'M'.code.toByte()).put(1, 'Z'.code.toByte()).putInt(0x3C, PE_OFFSET)
        image.position(PE_OFFSET)
        // "PE" plus two zero bytes forms the 4-byte signature.
        image.put("PE".toByteArray()).put(0).put(0)
        image.putShort(0x14C.toShort()).putShort(1) // machine, one section
        // Skips 12 bytes of file-header fields, which stay zero, to reach the optional-header
        // size.
        image.position(image.position() + 12)
        image.putShort(optionalHeaderSize.toShort()).putShort(0)
        val optionalHeader = image.position()
        // This absolute put writes the magic at the start of the optional header without moving
        // the position. The data directories begin 96 bytes in for PE32 or 112 for PE32+, and each
        // entry is 8 bytes, so adding 16 reaches the third entry.
        image.putShort(optionalHeader, (if (is64Bit) 0x20B else 0x10B).toShort())
        // The resource directory is the third data directory entry.
        image.putInt(optionalHeader + (if (is64Bit) 112 else 96) + 16, RESOURCE_RVA)
        image.position(optionalHeader + optionalHeaderSize)
        // The section name is padded with zeros to 8 bytes.
        image.put(".rsrc".toByteArray()).put(ByteArray(3))
        // The fields are virtual size, virtual address, raw size and raw offset, so RVA 0x2000
        // maps to file offset 0x400.
        image.putInt(RESOURCE_SIZE).putInt(RESOURCE_RVA).putInt(RESOURCE_SIZE).putInt(RESOURCE_OFFSET)
        image.position(RESOURCE_OFFSET)
        image.put(resources)
        return image.array()
    }

    /**
     * The resources sit at file offset 0x400 but are addressed at RVA 0x2000. Reading them
     * therefore goes through the section header.
     */
    private companion object {
        const val PE_OFFSET = 0x40
        const val RESOURCE_OFFSET = 0x400
        const val RESOURCE_SIZE = 0x200
        const val RESOURCE_RVA = 0x2000
    }
}
