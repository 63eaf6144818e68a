// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions), which Kotlin 1.8+ no longer
// offers: the views of layout fragment_likes that LikesFragment uses, each a findViewById on the
// fragment's view (which must exist).
package kotlinx.android.synthetic.main.fragment_likes

import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.belberia.adamdateseve.R
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView

val Fragment.recyclerViewLikes: UltimateRecyclerView get() = requireView().findViewById(R.id.recyclerViewLikes)
val Fragment.progressLikes: ProgressBar get() = requireView().findViewById(R.id.progressLikes)
