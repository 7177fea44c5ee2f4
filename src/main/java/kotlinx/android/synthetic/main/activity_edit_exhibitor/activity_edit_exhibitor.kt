// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout activity_edit_exhibitor.
package kotlinx.android.synthetic.main.activity_edit_exhibitor

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.veltavo.android.ui.TagLayout
import com.veltavo.gherbo.R

/**
 * address is a TextView, unlike the edit and field properties, which are EditText; each access
 * repeats findViewById.
 */
val Activity.address get() = findViewById<TextView>(R.id.address)
val Activity.addressDelete get() = findViewById<View>(R.id.addressDelete)
val Activity.cameraButton get() = findViewById<View>(R.id.cameraButton)
/**
 * categoryLayout and tagLayout are two ids, each cast to TagLayout.
 */
val Activity.categoryLayout get() = findViewById<TagLayout>(R.id.categoryLayout)
val Activity.editDescription get() = findViewById<EditText>(R.id.editDescription)
val Activity.editHeadline get() = findViewById<EditText>(R.id.editHeadline)
val Activity.editName get() = findViewById<EditText>(R.id.editName)
val Activity.fieldEbay get() = findViewById<EditText>(R.id.fieldEbay)
/**
 * fieldEmail and progressBar are also declared on Activity in the activity_post_ad package; a file
 * importing both gets an ambiguous name unless one is aliased.
 */
val Activity.fieldEmail get() = findViewById<EditText>(R.id.fieldEmail)
val Activity.fieldMessenger get() = findViewById<EditText>(R.id.fieldMessenger)
val Activity.fieldPhone get() = findViewById<EditText>(R.id.fieldPhone)
val Activity.fieldWebsite get() = findViewById<EditText>(R.id.fieldWebsite)
val Activity.imgView get() = findViewById<ImageView>(R.id.imgView)
/**
 * Typed View, so only visibility and other View calls apply.
 */
val Activity.progressBar get() = findViewById<View>(R.id.progressBar)
val Activity.tagLayout get() = findViewById<TagLayout>(R.id.tagLayout)
