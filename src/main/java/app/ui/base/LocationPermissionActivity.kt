/*
 * On every start, opens the location permission request screen if location isn't granted, so each
 * subclass gets this check.
 */
package app.ui.base

import android.content.Intent

import app.permission.Permission

import com.hp.wearable_template_app.activity.RequestLocationPermissionActivity

open class LocationPermissionActivity : BaseActivity() {
    override fun onStart() {
        super.onStart()
        if (!Permission.areGranted(this, Permission.LOCATION)) {
            startActivity(
                Intent(this, RequestLocationPermissionActivity::class.java)
            )
        }
    }
}
