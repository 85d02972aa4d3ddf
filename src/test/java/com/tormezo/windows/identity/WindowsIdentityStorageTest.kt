/*
 * Checks that WindowsIdentityStorage creates identity.json once and that later instances read back
 * the same device id and key. It also checks that a file it cannot accept raises
 * IdentityCorruptedException and is left as it was.
 */
package com.tormezo.windows.identity

import com.tormezo.windows.model.ActivationStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class WindowsIdentityStorageTest {

    /**
     * JUnit gives each test a new empty folder, so the first call in the first test finds no
     * identity file.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `first start creates the identity once and later starts read it back`() {
        val first = WindowsIdentityStorage(dir).getOrInitializeCredentials()

        assertTrue(WindowsDeviceIdentifierGenerator.isValidDeviceId(first.deviceId))
        assertTrue(Regex("^[0-9]{6}$").matches(first.key))
        assertEquals(ActivationStatus.WAITING_ACTIVATION, first.status)
        assertTrue(File(dir, "identity.json").isFile)

        // One instance writes primaryListId and a separate instance reads it back, which shows the
        // value passes through the file.
        val again = WindowsIdentityStorage(dir)
        again.savePrimaryListId("lista-2")
        val reread = WindowsIdentityStorage(dir).getOrInitializeCredentials()
        assertEquals(first.deviceId, reread.deviceId)
        assertEquals(first.key, reread.key)
        assertEquals("lista-2", reread.primaryListId)
    }

    @Test
    fun `a corrupt or empty identity file is reported and never replaced`() {
        val file = File(dir, "identity.json")
        file.writeText("{ not json")
        assertThrows<IdentityCorruptedException> { WindowsIdentityStorage(dir).getOrInitializeCredentials() }

        // This content parses as JSON yet is still rejected, so the checks go beyond syntax.
        file.writeText("""{"device_id":"0A:1B:2C:3D:4E:5F","activation_key":"12","status":"ACTIVE","created_at":1}""")
        assertThrows<IdentityCorruptedException> { WindowsIdentityStorage(dir).getOrInitializeCredentials() }

        file.writeText("   ")
        assertThrows<IdentityCorruptedException> { WindowsIdentityStorage(dir).getOrInitializeCredentials() }
        // The unchanged text shows that a bad file is not overwritten with a new identity.
        assertEquals("   ", file.readText())
    }
}
