package com.calraro.deliveryboy

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.work.Data
import androidx.work.WorkerParameters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The app's start, run by the README's start command; the plain test run leaves it out. It plays
 * the host under Robolectric: -Dstart.args holds key=value pairs, a launch payload for MainActivity.
 * With "push" first they are a push payload instead: IncomingOrderWorker runs with it as WorkManager
 * would, then the service it asked Android for, then the activity that service asked for. Pairs whose
 * key starts with "flutter." are saved in FlutterSharedPreferences, as Dart would save them.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val words = System.getProperty("start.args").orEmpty().split(" ").filter { it.isNotBlank() }
        val pairs = words.filter { "=" in it }.map { it.substringBefore("=") to it.substringAfter("=") }
        val (saved, payload) = pairs.partition { it.first.startsWith("flutter.") }
        val editor = prefs().edit()
        for ((key, value) in saved) {
            when {
                value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
                value.toLongOrNull() != null -> editor.putLong(key, value.toLong())
                else -> editor.putString(key, value)
            }
        }
        editor.commit()
        // The device: ringer at a normal volume, and a media player that takes the bundled tone.
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

        var launch: Intent? = Intent(app, MainActivity::class.java)
        if (payload.isNotEmpty()) launch!!.putExtra("payload", HashMap(payload.toMap()))
        if (words.firstOrNull() == "push") {
            val result = IncomingOrderWorker(app, WorkerParameters(Data(payload.toMap()))).doWork()
            println("IncomingOrderWorker: ${result.javaClass.simpleName}")
            launch = shadowOf(app).nextStartedService?.let { service ->
                println("started service: ${service.component!!.shortClassName} payload=${service.getSerializableExtra("payload")}")
                Robolectric.buildService(IncomingOrderService::class.java, service).create().startCommand(0, 1)
                println("ringtone playing: ${IncomingOrderService.isNativeRingActive()}")
                shadowOf(app).nextStartedActivity
            }
        }
        val activity = launch?.let { Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
        activity?.let { println("MainActivity running, initial route ${it.getInitialRoute()}") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in shadowOf(manager).activeNotifications) {
            val extras = posted.notification.extras
            println("notification ${posted.id} on ${posted.notification.channelId}: " +
                "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        activity?.messenger?.sentToDart?.forEach { (channel, message) -> println("to Dart on $channel: $message") }
    }
}
