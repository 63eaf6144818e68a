/*
 * Binds matched users from a search into list rows and reports row taps to a listener. Each bind
 * fills in the name and age, starts an asynchronous photo load through Ion and installs a click
 * handler. The row's image view is tagged with the bound user, so a load that finishes after the
 * row has been recycled is ignored. Footer rows get a holder whose views were never looked up, so
 * every access to them goes through safe calls.
 */
package com.belberia.adamdateseve.search.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.marshalchen.ultimaterecyclerview.quickAdapter.easyRegularAdapter
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.model.BaseUser
import com.belberia.adamdateseve.model.MatchedUser

class SearchAdapter(
    val context: Context
) : easyRegularAdapter<MatchedUser, SearchItemCommonBinder>(emptyArray()) {

    /**
     * Set by whoever owns the list; while it is null, taps do nothing.
     */
    var clickListener: UserClickListener? = null

    override fun withBindHolder(
        holder: SearchItemCommonBinder?,
        data: MatchedUser?,
        position: Int
    ) {
        val birthday = data?.birthday
        // A missing birthday shows as age 0, so a recycled row never keeps the previous user's
        // age.
        val age = if (birthday != null) {
            UserHelper.getAge(birthday)
        } else {
            0
        }

        holder?.userName?.text = data?.name
        holder?.age?.text = "$age"

        // Reset to the placeholder first, so a recycled holder does not keep showing the previous
        // user's photo while the new one loads. The tag names the user the row shows now.
        holder?.userImage?.setImageResource(R.drawable.no_photo)
        holder?.userImage?.tag = data

        // If the photo is null or the load fails, no bitmap arrives and the callback sets the
        // placeholder again.
        Ion.with(context).load(data?.photo).withBitmap().asBitmap()
                .setCallback(object : FutureCallback<Bitmap> {
                    override fun onCompleted(e: Exception?, result: Bitmap?) {
                        // A late photo of a user the recycled row no longer shows is dropped.
                        if (holder?.userImage?.tag !== data) return
                        if (result == null) {
                            holder?.userImage?.setImageResource(R.drawable.no_photo)
                        } else {
                            holder?.userImage?.setImageBitmap(result)
                        }
                    }
                })

        holder?.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onUserClicked(data as BaseUser)
            }

        })
    }

    override fun newViewHolder(view: View): SearchItemCommonBinder {
        return SearchItemCommonBinder(view, true)
    }

    override fun newFooterHolder(view: View): SearchItemCommonBinder {
        return SearchItemCommonBinder(view, false)
    }

    override fun getNormalLayoutResId(): Int {
        return SearchItemCommonBinder.layout
    }
}
