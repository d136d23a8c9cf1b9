/*
 * Checks how DevPlatformMgr serves the Z9 lock platform. It returns the holder's platform info
 * with every action type, six policy templates and a software-update validator factory. It gives a
 * Z9LockPresentCredProcessor only for BLE_Z9_LOCK creds. It refuses PKOC and ALIRO, which have no
 * holder. It maps every template type to the Z9 lock factory, whose template data keeps the node
 * id, language and params it was given.
 */
package z9.platform.z9lock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTechnology
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DevActionType
import z9.om.policy.PolicyTemplateType
import z9.platform.DevPlatformMgr

class DevPlatformMgrTest {

    @Test
    fun findsTheZ9LockPlatformInfoByItsHolder() {
        DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.Z9_LOCK)
        val info = DevPlatformMgr.getDevPlatformInfo(DevPlatform.Z9_LOCK)!!
        assertEquals(DevPlatform.Z9_LOCK, info.devPlatform)
        // The holder's getInstance() gives the very object DevPlatformMgr returns, so both share
        // one instance.
        assertSame(Z9LockDevPlatformInfoHolder().getInstance(), info)
        // Every DevActionType value is supported, no more and no less.
        assertEquals(DevActionType.values().toSet(), DevPlatformMgr.getDevActionCapabilities(DevPlatform.Z9_LOCK)!!.devActionTypes)
        assertEquals(6, info.policyTemplateTypes.size)
        assertTrue(info.policyTemplateTypes.contains(PolicyTemplateType.COMMAND_CRED_DOOR_MODE_BLOCKED_CARD_ONLY))
        assertNotNull(info.softwareUpdateFileValidatorFactory)
    }

    @Test
    fun servesTheZ9LockPresentCredProcessorForBleZ9LockCredsOnly() {
        assertTrue(DevPlatformMgr.createPresentCredProcessor(DevPlatform.Z9_LOCK, CredTechnology.BLE_Z9_LOCK, null) is Z9LockPresentCredProcessor)
        // Every other technology gets null for the same platform.
        for (other in CredTechnology.values().filter { it != CredTechnology.BLE_Z9_LOCK }) {
            assertNull(DevPlatformMgr.createPresentCredProcessor(DevPlatform.Z9_LOCK, other, null), other.name)
        }
    }

    @Test
    fun platformsWithoutHolderAreRefused() {
        // Both platforms have no info, and verifyDevPlatformsContains throws IllegalStateException
        // for each.
        for (platform in listOf(DevPlatform.PKOC, DevPlatform.ALIRO)) {
            assertNull(DevPlatformMgr.getDevPlatformInfo(platform))
            assertThrows<IllegalStateException> { DevPlatformMgr.verifyDevPlatformsContains(platform) }
        }
    }

    @Test
    fun templateFactoryForBothTemplateTypes() {
        // Every template type is served by the Z9 lock factory, and the params it creates carry
        // that type.
        for (type in DevCreationTemplateType.values()) {
            val factory = DevPlatformMgr.getTemplateDataFactory(type)
            assertTrue(factory is DevCreationTemplateData_Z9_LOCK.Factory, type.name)
            val params = factory!!.createDevCreationTemplateParams(type)
            assertEquals(type, params.type)
            // The template data keeps node 7, "en" and the very params instance passed in.
            val data = factory.createTemplateData(7L, "en", params, emptyList())
            assertTrue(data is DevCreationTemplateData_Z9_LOCK)
            assertEquals(7L, data.nodeId)
            assertEquals("en", data.language)
            assertSame(params, data.devCreationTemplateParams)
        }
    }
}
