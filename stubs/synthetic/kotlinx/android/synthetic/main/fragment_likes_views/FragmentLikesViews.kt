// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions), which Kotlin 1.8+ no longer
// offers: the views of layout fragment_likes_views that LikesViewsFragment uses, each a
// findViewById on the fragment's view (which must exist).
package kotlinx.android.synthetic.main.fragment_likes_views

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.belberia.adamdateseve.R
import com.google.android.material.tabs.TabLayout

val Fragment.pagerViewsLikes: ViewPager get() = requireView().findViewById(R.id.pagerViewsLikes)
val Fragment.tabLayoutLikesViews: TabLayout get() = requireView().findViewById(R.id.tabLayoutLikesViews)
