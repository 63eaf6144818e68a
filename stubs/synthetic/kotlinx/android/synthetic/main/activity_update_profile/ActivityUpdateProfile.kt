// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions), which Kotlin 1.8+ no longer
// offers: the views of layout activity_update_profile that UpdateProfileActivity uses, each a
// findViewById on the activity.
package kotlinx.android.synthetic.main.activity_update_profile

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belberia.adamdateseve.R
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner

/**
 * Each getter calls findViewById on every read. Kotlin Android Extensions caches a found view per
 * activity, so each read here costs a fresh search of the view tree.
 */
val Activity.toolbarUpdateProfile: Toolbar get() = findViewById(R.id.toolbarUpdateProfile)
val Activity.layoutUpdateProfile: View get() = findViewById(R.id.layoutUpdateProfile)
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
val Activity.image_profile: ImageView get() = findViewById(R.id.image_profile)
val Activity.input_layout_info_password: TextInputLayout get() = findViewById(R.id.input_layout_info_password)
val Activity.input_layout_info_email: TextInputLayout get() = findViewById(R.id.input_layout_info_email)
val Activity.input_info_username: EditText get() = findViewById(R.id.input_info_username)
val Activity.input_info_email: EditText get() = findViewById(R.id.input_info_email)
val Activity.input_info_password: EditText get() = findViewById(R.id.input_info_password)
val Activity.input_info_description: EditText get() = findViewById(R.id.input_info_description)
val Activity.spinner_gender: MaterialSpinner get() = findViewById(R.id.spinner_gender)
val Activity.spinner_interested_in: MaterialSpinner get() = findViewById(R.id.spinner_interested_in)
val Activity.text_birthday: TextView get() = findViewById(R.id.text_birthday)
val Activity.text_location: TextView get() = findViewById(R.id.text_location)
val Activity.button_submit_profile_update: Button get() = findViewById(R.id.button_submit_profile_update)
