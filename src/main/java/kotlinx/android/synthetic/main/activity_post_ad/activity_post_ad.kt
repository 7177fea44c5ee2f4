// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout activity_post_ad.
package kotlinx.android.synthetic.main.activity_post_ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.veltavo.gherbo.R

/**
 * Each read repeats findViewById on the activity and returns null when the current layout lacks
 * the id.
 */
val Activity.btnAddImage get() = findViewById<View>(R.id.btnAddImage)
/**
 * btnLookingFor and btnSelling are looked up as RelativeLayout, so a layout giving them a Button
 * would fail the cast.
 */
val Activity.btnLookingFor get() = findViewById<RelativeLayout>(R.id.btnLookingFor)
/**
 * btnPostAd on Activity is a TextView; fragment_buy_sell declares a btnPostAd on Fragment that
 * searches the fragment's view instead.
 */
val Activity.btnPostAd get() = findViewById<TextView>(R.id.btnPostAd)
val Activity.btnSelling get() = findViewById<RelativeLayout>(R.id.btnSelling)
val Activity.exhibitorName get() = findViewById<TextView>(R.id.exhibitorName)
val Activity.fieldDescription get() = findViewById<EditText>(R.id.fieldDescription)
/**
 * fieldEmail, fieldPhone and progressBar share names with Activity properties in
 * activity_edit_exhibitor, so importing both packages needs an alias.
 */
val Activity.fieldEmail get() = findViewById<EditText>(R.id.fieldEmail)
val Activity.fieldPhone get() = findViewById<EditText>(R.id.fieldPhone)
val Activity.fieldPriceAmount get() = findViewById<EditText>(R.id.fieldPriceAmount)
val Activity.fieldTitle get() = findViewById<EditText>(R.id.fieldTitle)
val Activity.imgFrameGroup get() = findViewById<ViewGroup>(R.id.imgFrameGroup)
val Activity.imgLookingFor get() = findViewById<ImageView>(R.id.imgLookingFor)
val Activity.imgSelling get() = findViewById<ImageView>(R.id.imgSelling)
/**
 * lblLookingFor is a TextView on Activity; row_buy_sell's lblLookingFor is a View on View, and the
 * receiver type keeps them apart.
 */
val Activity.lblLookingFor get() = findViewById<TextView>(R.id.lblLookingFor)
val Activity.lblSelling get() = findViewById<TextView>(R.id.lblSelling)
val Activity.location get() = findViewById<TextView>(R.id.location)
val Activity.logo get() = findViewById<ImageView>(R.id.logo)
/**
 * Both dropdowns are Spinner, giving adapter and selection calls.
 */
val Activity.phoneContactDropdown get() = findViewById<Spinner>(R.id.phoneContactDropdown)
val Activity.premium get() = findViewById<View>(R.id.premium)
val Activity.priceTypeDropdown get() = findViewById<Spinner>(R.id.priceTypeDropdown)
val Activity.progressBar get() = findViewById<View>(R.id.progressBar)
val Activity.scrollView get() = findViewById<View>(R.id.scrollView)
val Activity.separatorFixedPrice get() = findViewById<View>(R.id.separatorFixedPrice)
