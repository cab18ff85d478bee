package app.cloud.auth

import android.content.Context
import android.util.Log

import app.settings.WatchConfig
import c.d.a.b.d.m.u
import c.d.d.j_2

import com.hp.models.dtos.SupportContacts

/**
 * Each branch calls back exactly once. The callback gets null when the asset check fails or when
 * parsing yields null.
 */
fun loadSupportContacts(context: Context, callback: (SupportContacts?) -> Unit) {
    val assetManager = context.assets
    if (u.a(assetManager, WatchConfig.getInstance().firmwareUrl)) {
        val json = u.b(assetManager, WatchConfig.getInstance().firmwareUrl)
        callback(j_2().a(json, SupportContacts::class.java) as SupportContacts?)
    } else {
        Log.e("SupportContactService", "Local support contact file doesn't exists")
        callback(null)
    }
}
