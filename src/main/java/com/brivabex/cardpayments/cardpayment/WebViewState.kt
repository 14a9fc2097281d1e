/*
 * Holds a URL and an optional POST body for a web view so that they can be written to and restored
 * from a Parcel.
 */
package com.brivabex.cardpayments.cardpayment

import android.os.Parcel
import android.os.Parcelable

internal data class WebViewState(
    val url: String,
    val postData: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        // Fields are written in the order createFromParcel reads them back; url is never null,
        // which is why it is read with !!.
        out.writeString(url)
        out.writeString(postData)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WebViewState> = object : Parcelable.Creator<WebViewState> {

            override fun createFromParcel(parcel: Parcel): WebViewState =
                WebViewState(
                    url = parcel.readString()!!,
                    postData = parcel.readString()
                )

            override fun newArray(size: Int): Array<WebViewState?> = arrayOfNulls(size = size)
        }
    }
}
