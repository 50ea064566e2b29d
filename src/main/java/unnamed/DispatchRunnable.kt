/*
 * Runs one of 30 actions, chosen by the integer kind, against a stored target object that is cast
 * to the type that action needs. Kinds 0 to 28 each have their own branch, and any other value,
 * including a negative one, falls through to the preference-saving branch. If the target's runtime
 * type does not match its kind, the cast throws ClassCastException when run is called. Several
 * branches lock an object owned by the target, so each step happens as one unit with respect to
 * other code using that lock: the reporter, the tracker, the image holder, the camera repository
 * and the string deque.
 */
package unnamed

import android.content.SharedPreferences
import android.location.Location
import androidx.activity.FullyDrawnReporter
import androidx.camera.core.Logger
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk
import androidx.camera.video.internal.compat.quirk.DeviceQuirks
import androidx.camera.video.internal.encoder.Encoder
import androidx.camera.video.internal.encoder.EncoderImpl
import androidx.compose.material.ripple.RippleHostView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import androidx.room.InvalidationTracker
import com.airbnb.lottie.LottieTask
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import com.google.firebase.installations.FirebaseInstallations
import org.apache.commons.lang3.Functions
import org.apache.commons.lang3.function.Failable
import org.apache.commons.lang3.function.FailableRunnable
import org.eclipse.jetty.http2.server.HttpChannelOverHTTP2
import org.eclipse.jetty.util.thread.ExecutionStrategy
import org.eclipse.jetty.util.thread.strategy.ProduceExecuteConsume
import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.Future

/**
 * The kind is fixed when the object is built, so the runnable repeats the same action on the same
 * target each time it runs. For example, kind 5 needs a ListenableFuture, while kind 12 accepts
 * any Future.
 */
public class DispatchRunnable(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val e = target as androidx.media3.exoplayer.drm.b
                e.release(null)
            }
            1 -> {
                // The completer's future fails with this fixed message and no attached cause.
                val exception = Exception("Failed to snapshot: OpenGLRenderer not ready.")
                val completer = target as CallbackToFutureAdapter.Completer<*>
                completer.setException(exception)
            }
            2 -> {
                val surfaceOutput = target as SurfaceOutput
                surfaceOutput.close()
            }
            3 -> {
                val processor = target as DefaultSurfaceProcessor
                // The field is set before a() is called, so a() already sees true.
                processor.j = true
                processor.a()
            }
            4 -> {
                val timeBar = target as DefaultTimeBar
                timeBar.d(false)
            }
            5 -> {
                val future = target as ListenableFuture<*>
                // Passing true allows a running task to be interrupted, whereas kind 12 passes
                // false and only stops a task that has not started.
                future.cancel(true)
            }
            6 -> {
                val downloadHelper = target as DownloadHelper
                // checkNotNull throws if the helper's i is null, so onPrepared is never called
                // without a callback.
                val callback = Assertions.checkNotNull(downloadHelper.i)
                callback.onPrepared(downloadHelper)
            }
            7 -> {
                val deferredAction = target as DeferredAction
                deferredAction.perform()
            }
            8 -> {
                val failableRunnable = target as FailableRunnable<*>
                Failable.run(failableRunnable)
            }
            9 -> {
                val installations = target as FirebaseInstallations
                installations.b(false)
            }
            10 -> {
                val reporter = target as FullyDrawnReporter
                // Clearing e, checking d and f, and reporting all happen under the reporter's c
                // lock, so no other holder of that lock can change these fields between the check
                // and the report. For example, with d equal to 2 nothing is reported on this run.
                synchronized(reporter.c) {
                    reporter.e = false
                    if (reporter.d == 0 && !reporter.f) {
                        reporter.b.invoke()
                        reporter.fullyDrawnReported()
                    }
                }
            }
            11 -> {
                val runnable = target as Functions.FailableRunnable<*>
                Functions.run(runnable)
            }
            12 -> {
                val blockingFuture = target as Future<*>
                blockingFuture.cancel(false)
            }
            13 -> {
                val channel = target as HttpChannelOverHTTP2
                // When the channel state has a context handler, that handler receives the request
                // with the channel passed as the second argument; otherwise the channel handles
                // the request itself.
                val contextHandler = channel.state.contextHandler
                if (contextHandler != null) {
                    contextHandler.handle(channel.request, channel)
                } else {
                    channel.handle()
                }
            }
            14 -> {
                val holder = target as PendingImageHolder
                // Under the holder's lock, the scheduled task is cleared first, and the pending
                // image is taken and nulled before processing, so a given image is processed at
                // most once. processImage runs while the lock is still held.
                synchronized(holder.lock) {
                    holder.scheduledTask = null
                    val v = holder.pendingImage
                    if (v != null) {
                        holder.pendingImage = null
                        holder.processImage(v)
                    }
                }
            }
            15 -> {
                val tracker = target as InvalidationTracker
                // h is reset, the trigger state is cleared and any multi-instance client is closed
                // under o, and a null client is skipped.
                synchronized(tracker.o) {
                    tracker.h = false
                    tracker.j.resetTriggerState()
                    val multiInstInvalidationClient: Closeable? = tracker.i
                    multiInstInvalidationClient?.close()
                }
            }
            16 -> {
                val executor = target as DeferredExecutor
                try {
                    // getUninterruptibly keeps waiting through thread interrupts and re-sets the
                    // interrupt flag once the wait ends.
                    Uninterruptibles.getUninterruptibly(executor.awaitedFuture)
                } catch (e: Throwable) {
                    // The outcome of the awaited future is ignored; the action runs regardless.
                }
                // The action runs even if the awaited future failed or was cancelled.
                executor.action.execute()
            }
            17 -> {
                val callbackHolder = target as LocationCallbackHolder
                // The pending request is cleared before the callback, so the callback receives a
                // null location and sees no outstanding request.
                callbackHolder.pendingRequest = null
                callbackHolder.onLocationChanged(null as Location?)
            }
            18 -> {
                val task = target as LottieTask<Any?>
                // Nothing happens while task.d is null. A non-null value is passed to each
                // listener in a copy of task.a, so listeners that change the list during the loop
                // do not break the iteration. A null value sends the stored exception to task.a
                // instead.
                val result = task.d
                if (result != null) {
                    if (result.value != null) {
                        val v = result.value
                        synchronized(task) {
                            for (listener in ArrayList(task.a)) {
                                listener.onResult(v)
                            }
                        }
                    } else {
                        task.a(result.exception)
                    }
                }
            }
            19 -> {
                val strategy = target as ExecutionStrategy
                strategy.produce()
            }
            20 -> {
                val serviceBinding = target as ServiceBinding
                // check throws IllegalStateException when the binding is not bound, so a second
                // run fails before unbindService can be called again.
                check(serviceBinding.isBound) { "bindService must be called before unbind" }
                serviceBinding.isBound = false
                serviceBinding.context.unbindService(serviceBinding)
            }
            21 -> {
                val controlView = target as PlayerControlView
                controlView.k()
            }
            22 -> {
                val view = target as PlayerView
                view.invalidate()
            }
            23 -> {
                val preview = target as Preview
                preview.notifyReset()
            }
            24 -> {
                val processCameraProvider = target as ProcessCameraProvider
                // All use cases are unbound first. Then every owner key is released while
                // iterating over a HashSet copy, not the live key set, so releaseOwner never runs
                // during iteration of the set it may alter.
                processCameraProvider.unbindAll()
                val cameraRepository = processCameraProvider.e
                synchronized(cameraRepository.lock) {
                    for (useCaseHandle in HashSet(cameraRepository.entries.keys)) {
                        // Each key must be a UseCaseHandle, or the cast throws while the
                        // repository lock is held.
                        val useCaseHandle2 = useCaseHandle as UseCaseHandle
                        cameraRepository.releaseOwner(useCaseHandle2.owner)
                    }
                }
            }
            25 -> {
                val processLifecycleOwner = target as ProcessLifecycleOwner
                // Pause is dispatched before stop, following lifecycle order.
                processLifecycleOwner.dispatchPauseIfNeeded()
                processLifecycleOwner.dispatchStopIfNeeded()
            }
            26 -> {
                val produceExecuteConsume = target as ProduceExecuteConsume
                produceExecuteConsume.produce()
            }
            27 -> {
                // The logged wait is the 1000 ms literal, not a measured time.
                Logger.d("Recorder", "The source didn't become non-streaming before timeout. Waited " + 1000L + "ms")
                // The target is cast to Encoder only when the quirk is present, so without the
                // quirk the target is never touched. An encoder that is not an EncoderImpl is
                // skipped by the safe cast.
                if (DeviceQuirks.get(DeactivateEncoderSurfaceBeforeStopEncoderQuirk::class.java) != null) {
                    val encoder = target as Encoder
                    val encoderImpl = encoder as? EncoderImpl
                    encoderImpl?.signalSourceStopped()
                }
            }
            28 -> {
                val rippleHostView = target as RippleHostView
                RippleHostView.a(rippleHostView)
            }
            else -> {
                // Each entry in the deque is written followed by the separator, so the items a and
                // b with a comma separator are stored as "a,b,", including the trailing separator.
                val saver = target as PreferenceStringSaver
                val buffer = saver.items as ArrayDeque<String>
                synchronized(buffer) {
                    val editor = (saver.preferences as SharedPreferences).edit()
                    val key = saver.key as String
                    val builder = StringBuilder()
                    for (x in buffer) {
                        builder.append(x)
                        builder.append(saver.separator as String)
                    }
                    // commit writes synchronously, and the Boolean it returns is ignored.
                    editor.putString(key, builder.toString()).commit()
                }
            }
        }
    }
}
