// Replacement for Anko Commons' doAsync/uiThread (not served): runs a block on a background executor
// and hands uiThread blocks to the main Looper while the receiver it was started from still lives.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Daemon threads, so a finished program is not kept alive by idle workers. */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

/** An exception in the block is printed and ends the task, as Anko's default handler does. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs f on the main thread with the receiver; false, and nothing runs, once it has been collected. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}
