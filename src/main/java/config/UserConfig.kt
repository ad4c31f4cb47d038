/*
 * Reads the visitor's ids from the host settings and describes the device, with one shared
 * instance whatever Application is passed.
 */
package config

import android.app.Application
import android.os.Build
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * The visitor's identity and device, read from the host app's settings (the same ones as
 * [LiveChatUtil]) on each call.
 */
class UserConfig private constructor() {

    /**
     * Null before the provider has started or when the key is unset.
     */
    private fun setting(key: String): String? = LiveChatUtil.getPreferences()?.getString(key, null)

    fun getScreenName(): String? = LiveChatUtil.getScreenName()

    fun getUserId(): String? = setting("user_id")

    fun getDeviceId(): String? = setting("device_id")

    fun getZldt(): String? = setting("zldt")

    /**
     * Shaped as Android and the release, then the manufacturer and model.
     */
    fun getDeviceInfo(): String = "Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Wall-clock milliseconds, read anew on each call.
     */
    fun getDeviceTime(): Long = System.currentTimeMillis()

    companion object {

        private val instance by lazy { UserConfig() }

        // The settings come through the library's provider, so every caller shares one instance.
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(application: Application): UserConfig = instance
    }
}
