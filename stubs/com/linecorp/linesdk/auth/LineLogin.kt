// Stand-in for the LINE login SDK (not served; LINE's service is not here): the login intent, and the
// result that comes back: a = response code, d = credential whose a is the access token, i = error data.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

object LineLoginApi {
    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String) =
        Intent("com.linecorp.linesdk.auth.LOGIN").setPackage(context.packageName).putExtra("channel_id", channelId)
}

enum class LineApiResponseCode { SUCCESS, CANCEL, INTERNAL_ERROR }

class LineCredential(@JvmField val a: String)

class LineLoginResult(@JvmField val a: LineApiResponseCode, @JvmField val d: LineCredential?, @JvmField val i: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(a.ordinal)
        dest.writeString(d?.a)
        dest.writeString(i)
    }

    override fun describeContents() = 0

    companion object {
        @JvmStatic
        fun b(message: String) = LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, message)

        @JvmField
        val CREATOR = object : Parcelable.Creator<LineLoginResult> {
            override fun createFromParcel(source: Parcel) = LineLoginResult(
                LineApiResponseCode.values()[source.readInt()], source.readString()?.let { LineCredential(it) }, source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<LineLoginResult>(size)
        }
    }
}
