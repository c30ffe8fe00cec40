// Stand-in for the Zalo SDK, which no registry serves; Zalo's login service is not here,
// so no Zalo login is ever pending and no activity result is Zalo's.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Intent

enum class ZaloSDK {
    Instance;

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
}
