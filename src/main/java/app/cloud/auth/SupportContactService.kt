/*
 * Reads support contacts from a bundled asset whose path is WatchConfig's firmwareUrl, parsing the
 * JSON with Gson. The callback runs once, synchronously, with the parsed object. When the asset is
 * absent, the error is logged and the callback gets null.
 */
@file:JvmName("SupportContactService")

package app.cloud.auth

import android.content.Context
import android.util.Log

import app.settings.WatchConfig
import app.util.ActivityUtils
import com.google.gson.Gson

import com.hp.models.dtos.SupportContacts

fun loadSupportContacts(context: Context, callback: (SupportContacts?) -> Unit) {
    val assetManager = context.assets
    if (ActivityUtils.exists(assetManager, WatchConfig.getInstance().firmwareUrl)) {
        val json = ActivityUtils.readAsset(assetManager, WatchConfig.getInstance().firmwareUrl)
        callback(Gson().fromJson(json, SupportContacts::class.java) as SupportContacts?)
    } else {
        Log.e("SupportContactService", "Local support contact file doesn't exists")
        callback(null)
    }
}
