/*
 * Backs a ViewPager of zoomable user photos, one page for each image URL. setImages replaces the
 * URL list and tells the pager to refresh. Each page is inflated when it is instantiated, and Ion
 * loads its bitmap asynchronously while a spinner is shown. The page view itself serves as the
 * page key, which isViewFromObject and destroyItem depend on.
 */
package com.belberia.adamdateseve.user

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.viewpager.widget.PagerAdapter
import com.jsibbold.zoomage.ZoomageView
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.R

class UserPhotoAdapter(context: Context) : PagerAdapter() {

    var images: ArrayList<String> = ArrayList<String>()
    lateinit var inflater: LayoutInflater

    lateinit var context: Context

    init {
        this.context = context
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * The adapter keeps its own copy of the list, so later changes to the caller's list do not
     * affect it; null clears all pages.
     */
    fun setImages(images: List<String>?) {
        this.images.clear()
        images?.let {
            this.images.addAll(it)
        }

        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {

        return images.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageLayout = this.inflater.inflate(R.layout.list_item_user_photo, view, false)

        val url = images[position]

        val progressBar = imageLayout.findViewById<ProgressBar>(R.id.progress_image)
        progressBar.visibility = View.VISIBLE

        // The error argument is ignored, and any load that yields no bitmap shows the no_photo
        // drawable.
        val callback = FutureCallback<Bitmap> { e, bitmap ->
            progressBar.visibility = View.INVISIBLE

            if (bitmap == null) {
                imageLayout.findViewById<ZoomageView>(R.id.image)?.setImageResource(R.drawable.no_photo)
            } else {
                imageLayout.findViewById<ZoomageView>(R.id.image)?.setImageBitmap(bitmap)
            }
        }

        Ion.with(context).load(url).withBitmap().asBitmap().setCallback(callback)

        // The page is added to the container here because the inflate call above passed
        // attachToRoot as false.
        view.addView(imageLayout, 0)

        return imageLayout
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {

        // Identity check works because instantiateItem returns the page view as its key.
        return view == `object`
    }
}
