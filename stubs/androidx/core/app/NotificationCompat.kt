// Replacement for androidx.core's NotificationCompat, which no registry here serves: the called
// members only, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object NotificationCompat {
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class Builder(context: Context, channelId: String) {
        private val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId) else Notification.Builder(context)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun build(): Notification = builder.build()
    }
}
