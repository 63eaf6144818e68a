// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions), which Kotlin 1.8+ no longer
// offers: the views of layout fragment_views that ViewsFragment uses, each a findViewById on the
// fragment's view (which must exist).
package kotlinx.android.synthetic.main.fragment_views

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belberia.adamdateseve.R
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView

val Fragment.recyclerViewViews: UltimateRecyclerView get() = requireView().findViewById(R.id.recyclerViewViews)
val Fragment.progressViews: ProgressBar get() = requireView().findViewById(R.id.progressViews)
val Fragment.textRefresh: TextView get() = requireView().findViewById(R.id.textRefresh)
