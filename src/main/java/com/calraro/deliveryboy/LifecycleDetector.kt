package com.calraro.deliveryboy

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Foreground tracking: an activity counts as running from onStart until onStop. Activities are
 * kept in a set, so registering the callbacks more than once counts each activity once.
 */
object LifecycleDetector {
    private val startedActivities = HashSet<Activity>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities.add(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities.remove(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun getActivityLifecycleCallbacks(): Application.ActivityLifecycleCallbacks = callbacks

    fun isActivityRunning(): Boolean = startedActivities.isNotEmpty()
}
