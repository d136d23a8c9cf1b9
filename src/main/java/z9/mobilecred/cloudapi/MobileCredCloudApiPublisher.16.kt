package z9.mobilecred.cloudapi

import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.concurrent.TimeUnit
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.ObjPropertyAuto
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.mobile.MobileDevice
import z9.presentation.SoftwareVersion

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private var executor: RoundRobinScheduledExecutorService? = null
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    inner class PeriodicDevStateRunnable : Runnable {

        override fun run() {
            // Exceptions are caught here so that the reschedule below always runs and one failed
            // pass does not end the periodic loop.
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
            // Reschedules itself every 15 minutes while the executor is available
            executor?.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
        }

        private fun runSafe() {
            // Using a set means a controller listed twice in the query result is submitted only
            // once.
            val updates = mutableSetOf<Pair<EvtDevRef, EvtAccountRef?>>()
            val session = dbFacade.openSession()
            try {
                val controllers = session
                    .createCriteria(Controller::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER))
                    .list() as List<Controller>
                for (controller in controllers) {
                    updates += Pair(
                        EvtDevRef(controller),
                        if (controller.account == null) null else EvtAccountRef(controller.account)
                    )
                }
            } finally {
                // The session is closed before any work is submitted. Each per-controller task
                // opens its own session and reloads by unid.
                dbFacade.closeSession(session)
            }

            for (update in updates) {
                // Only controllers this driver manages to claim are submitted. Unclaimed ones are
                // skipped this round and are seen again at the next periodic pass.
                if (!driverManagedStateDistributor.claim(update.first, "PeriodicDevStateRunnable")) {
                    continue
                }

                val logPrefix = logPrefix(update.first, update.second)
                executor!!.submit(
                    update.first.unid,
                    logPrefix,
                    DevStateRunnable_SingleController(update.first, logPrefix)
                )
            }
        }

    }

    inner class DevStateRunnable_SingleController(
        private val controllerRef: EvtDevRef,
        private val logPrefix: String,
    ) : Runnable {

        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            // A claim taken by the periodic pass must still be held when this task runs. If it has
            // lapsed, the controller is left untouched.
            if (!driverManagedStateDistributor.renew(controllerRef, "DevStateRunnable_SingleDoor")) {
                logger.warn(logPrefix + "DevStateRunnable_SingleDoor: not claimed: " + controllerRef)
                return
            }

            try {
                val session = dbFacade.openSession()

                try {
                    val controller = session.get(Controller::class.java, controllerRef.unid)

                    // The controller may have been deleted since it was queried. In that case
                    // nothing changes, but the commit still runs.
                    if (controller != null) {
                        dbFacade.changeDevAspectState(
                            logPrefix, session, controller,
                            CommStateDelta(CommState.ONLINE),
                            CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                            DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                        )

                        for (devChild in controller.getPhysicalChildren()) {
                            // Only doors managed by this driver are updated.
                            if (devChild.devType == DevType.DOOR && managedByThisDriver(devChild, SessionHolder(dbFacade, session))) {
                                val door = ObjectModel.proxySafeCast(devChild, Door::class.java)!!
                                updateDoorDevState(door, session)
                            }
                        }
                    }

                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                // The claim is released even if the state update throws or the controller is gone.
                // If renew fails, the method returns before this try, so nothing is released.
                driverManagedStateDistributor.release(controllerRef, "DevStateRunnable_SingleDoor")
            }
        }

    }

    class Empty

    data class MobileDeviceContext(
        val mobileDevice: MobileDevice,
        val mobileId: ULong,
        val ourPrivateKey: ECPrivateKey,
        val mobileDevicePublicKey: ECPublicKey,
        val logPrefix: String,
    )

    data class JweContentContainer(
        val jweContent: String,
    )

}
