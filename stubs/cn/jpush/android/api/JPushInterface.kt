// Stand-in for the JPush SDK, whose push service can't be had here: the registration id is made
// once for this install and kept in the app's preferences, as the service would after registering.
package cn.jpush.android.api

import android.content.Context

import java.util.UUID

object JPushInterface {
    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val prefs = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE)
        return prefs.getString("registration_id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("registration_id", it).apply()
        }
    }
}
