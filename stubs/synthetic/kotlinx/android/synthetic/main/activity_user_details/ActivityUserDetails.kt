// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions), which Kotlin 1.8+ no longer
// offers: the views of layout activity_user_details that UserDetailsActivity uses, each a
// findViewById on the activity.
package kotlinx.android.synthetic.main.activity_user_details

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belberia.adamdateseve.R
import com.google.android.gms.ads.AdView
import me.relex.circleindicator.CircleIndicator

/**
 * Unlike Kotlin Android Extensions, these getters keep no per-activity view cache, so each read
 * searches the view tree again.
 */
val Activity.imageBack: ImageView get() = findViewById(R.id.imageBack)
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.imageUser: ImageView get() = findViewById(R.id.imageUser)
val Activity.layout_user_details: View get() = findViewById(R.id.layout_user_details)
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
val Activity.pager_user_images: ViewPager get() = findViewById(R.id.pager_user_images)
val Activity.indicator_user_images: CircleIndicator get() = findViewById(R.id.indicator_user_images)
val Activity.textView_description: TextView get() = findViewById(R.id.textView_description)
val Activity.buttonSendMessage: Button get() = findViewById(R.id.buttonSendMessage)
val Activity.adView: AdView get() = findViewById(R.id.adView)
