/*
 * Runs the body of one syncSnapshot call as a coroutine: each event argument becomes a
 * MirroredEvent through buildMirroredEvent, the list goes to applySnapshot, and its result or the
 * exception's message settles the invoke.
 */
package calendarsync

import app.tauri.plugin.Invoke
import com.mivarel.picktime.calendarmirror.CalendarMirrorPlugin
import com.mivarel.picktime.calendarmirror.SyncSnapshotArgs
import kotlinx.coroutines.CoroutineScope

class SyncSnapshotContinuation(
    private val args: SyncSnapshotArgs,
    private val plugin: CalendarMirrorPlugin,
    private val invoke: Invoke
) : suspend (CoroutineScope) -> Unit {
    /**
     * Settles the invoke exactly once. Every event is checked before anything is written, an
     * absent event list counts as an empty snapshot, and any Exception is rejected as "failed".
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val result = try {
            val mirroredEvents = ArrayList<MirroredEvent>()
            args.events?.forEach { mirroredEvents.add(CalendarMirrorPlugin.buildMirroredEvent(plugin, it)) }
            CalendarMirrorPlugin.applySnapshot(plugin, mirroredEvents)
        } catch (e: Exception) {
            invoke.reject(e.message, "failed", e)
            return
        }
        // resolve sits outside the try, so an exception thrown by it is not turned into a second
        // settlement.
        invoke.resolve(result)
    }
}
