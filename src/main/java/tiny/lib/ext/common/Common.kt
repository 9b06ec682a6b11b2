package tiny.lib.ext.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.Future
import tiny.lib.core.async.pool.executors.BackgroundExecutor
import tiny.lib.misc.UiThread

fun ViewGroup.childSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }

/**
 * Receiver of a runAsync block: onPostExecute sets what runs on the UI thread once the block is done.
 */
class AsyncTaskContext {
    internal var postExecute: (() -> Unit)? = null

    fun onPostExecute(block: () -> Unit) {
        postExecute = block
    }
}

fun Context.runAsync(block: AsyncTaskContext.() -> Unit): Future<*> =
        BackgroundExecutor.get().submit {
            val task = AsyncTaskContext()
            task.block()
            task.postExecute?.let { post -> UiThread.post { post() } }
        }
