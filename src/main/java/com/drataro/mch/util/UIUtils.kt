/*
 * Gives app-wide access to resources, the locale, the app version and the main thread. All of it
 * goes through the context that MCHApplication stores in onCreate, so none of it works before that
 * point. Toasts are posted to the main thread, and the error dialogs are QMUI message dialogs with
 * a single OK action.
 */
package com.drataro.mch.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.drataro.mch.MCHApplication
import com.drataro.mch.R

import java.util.Locale

object UIUtils {
    val mCurrentDialogStyle = com.qmuiteam.qmui.R.style.QMUI_Dialog

    /**
     * The handler is bound to the main looper, so whatever it posts runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reading the lateinit context before Application.onCreate throws
     * UninitializedPropertyAccessException.
     */
    fun getContext(): Context = MCHApplication.context

    fun getString(id: Int): String = getContext().getString(id)

    fun getColor(id: Int): Int = getContext().getColor(id)

    fun getLanguage(): String = Locale.getDefault().language

    fun getPackageName(): String = getContext().packageName

    /**
     * A package with no version name yields an empty string.
     */
    fun getVersionName(): String = getContext().packageManager.getPackageInfo(getPackageName(), 0).versionName ?: ""

    /** Runs the task on the main thread: at once when already there, else posted to it. */
    fun postTaskSafely(task: Runnable) {
        // Comparing the current thread's looper with the main looper shows whether the caller is
        // already on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            handler.post(task)
        }
    }

    fun showToastSafely(text: String?) {
        // Going through postTaskSafely lets worker threads show a toast.
        postTaskSafely { Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show() }
    }

    fun showErrorDialog(context: Context, message: String?) {
        showMessageDialog(context, message)
    }

    fun showPasswordIncorrectDialog(context: Context) {
        showMessageDialog(context, getString(R.string.password_incorrect))
    }

    /**
     * The context has to be able to host a dialog window, which usually means an activity.
     */
    private fun showMessageDialog(context: Context, message: String?) {
        QMUIDialog.MessageDialogBuilder(context)
            .setTitle(R.string.error)
            .setMessage(message)
            .addAction(R.string.ok) { dialog, index -> dialog.dismiss() }
            .create(mCurrentDialogStyle)
            .show()
    }

    fun convertDrawable(drawable: Drawable): Drawable {
        // mutate gives the drawable its own state, so later tinting does not affect other
        // drawables loaded from the same resource.
        return drawable.mutate()
    }
}
