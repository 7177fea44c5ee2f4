/*
 * Sends app analytics to Flurry, Firebase Analytics and Mixpanel, and log lines to Crashlytics,
 * through companion methods. Every Mixpanel call looks up its instance from the application
 * context with GameConfig.getSupportPhone as the token, and user facts come from the MySeatApi
 * client instance. trackScreen and recordLog send nothing in debug builds, while logEvent and
 * logEventWithParams send in every build. identifyUser and identifyGuest register super properties
 * that Mixpanel attaches to later events.
 */
package com.veltavo.android.analytics

import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.veltavo.android.MySeatApplication
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.BuildConfig
import org.json.JSONObject

class Analytics {

    companion object AnalyticsTracker2
    {
        // Java callers reach the companion through this field.
        @JvmField val tracker = this

        // A screen is logged as an event named after it, from non-debug builds only.
        @JvmOverloads
        fun trackScreen(screenName: String, params: Map<String, String> = emptyMap()) {
            if(BuildConfig.BUILD_TYPE != "debug")
                logEventWithParams(screenName, params)
        }

        // Adds a breadcrumb line to Crashlytics, and is skipped in debug builds just like
        // trackScreen.
        fun recordLog(log: String) {
            if(BuildConfig.BUILD_TYPE != "debug")
                FirebaseCrashlytics.getInstance().log(log)
        }

        // Sends queued Mixpanel events now instead of waiting for the library's own upload
        // schedule.
        fun flushMixpanel() {
            val mixpanel = MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false))
            mixpanel.flush()
        }

        fun logEvent(eventName: String)
        {
            // Flurry receives the event only when GameConfig.getMapUrl is non-empty; Firebase and
            // Mixpanel receive it regardless.
            if (!GameConfig.getMapUrl(MySeatApplication.getAppContext()).equals(""))
                FlurryAgent.logEvent(eventName)
            // Firebase gets spaces replaced by underscores, so "Sign Up" becomes "Sign_Up", while
            // Flurry and Mixpanel keep the original name.
            FirebaseAnalytics.getInstance(MySeatApplication.getAppContext()).logEvent(eventName.replace(" ", "_", true), null)
            MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false)).track(eventName)
        }

        fun logEventWithParams(eventName: String, params: Map<String, String>) {
            if (!GameConfig.getMapUrl(MySeatApplication.getAppContext()).equals(""))
                FlurryAgent.logEvent(eventName, params)

            // Each parameter goes into the bundle as a string, and an empty map yields an empty
            // bundle.
            val bundle = Bundle()
            for(kvp in params.entries) bundle.putString(kvp.key, kvp.value)
            FirebaseAnalytics.getInstance(MySeatApplication.getAppContext()).logEvent(eventName.replace(" ", "_", true), bundle)
            // Mixpanel gets the same map converted to a JSON object as its event properties.
            MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false)).track(eventName, JSONObject(params as Map<*, *>))
        }

        // Calls reset on Mixpanel and resetAnalyticsData on Firebase, which clears their stored
        // identity and analytics data; no events are sent here.
        fun flushAnalytics() {
            MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false)).reset()
            FirebaseAnalytics.getInstance(MySeatApplication.getAppContext()).resetAnalyticsData()
        }

        fun identifyUser() {
            val mixpanel = MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false))
            val userId = MySeatApi.getInstance(MySeatApplication.getAppContext()).userId
            // isAdmin is true only when categories is non-null and has at least one entry.
            val isAdmin = MySeatApi.getInstance(MySeatApplication.getAppContext()).categories != null && MySeatApi.getInstance(MySeatApplication.getAppContext()).categories.size > 0
            val isMember = MySeatApi.getInstance(MySeatApplication.getAppContext()).membershipStatus.first

            // The same user id string is used for the event identity and the people profile, so
            // the profile values set below attach to this user.
            mixpanel.identify(userId.toString())
            mixpanel.people.identify(userId.toString())
            mixpanel.people.set("\$name", MySeatApi.getInstance(MySeatApplication.getAppContext()).currentUser.name)
            mixpanel.people.set("\$email", MySeatApi.getInstance(MySeatApplication.getAppContext()).currentUser.email)
            mixpanel.people.set("is_admin", isAdmin)
            mixpanel.people.set("is_member", isMember)

            // Mixpanel adds super properties to every later event from this instance, so events
            // after this call carry logged_in, is_admin and is_member.
            val properties = JSONObject()
            properties.put("logged_in", true)
            properties.put("is_admin", isAdmin)
            properties.put("is_member", isMember)
            mixpanel.registerSuperProperties(properties)

            // Firebase gets the same user id string as Mixpanel, so both services key the user the
            // same way.
            FirebaseAnalytics.getInstance(MySeatApplication.getAppContext()).setUserId(userId.toString())
        }

        // Counterpart to identifyUser when no user is logged in: it registers the same three super
        // properties with logged_in and is_admin set to false, and sets no identity or profile.
        fun identifyGuest() {
            val isMember = MySeatApi.getInstance(MySeatApplication.getAppContext()).membershipStatus.first

            val properties = JSONObject()
            properties.put("logged_in", false)
            properties.put("is_admin", false)
            properties.put("is_member", isMember)
            MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false)).registerSuperProperties(properties)
        }

        fun setUserId() {
            val mixpanel = MixpanelAPI.getInstance(MySeatApplication.getAppContext(), GameConfig.getSupportPhone(MySeatApplication.getAppContext(), false))
            // Aliases the user id to the current distinct id
            mixpanel.alias(MySeatApi.getInstance(MySeatApplication.getAppContext()).userId.toString(), null)
        }

    }
}
