// Stand-in for the Places SDK's search fragment (Google's server, which this host can't reach):
// a search field and a clear button. There is no place search here: submitted text of the form
// "latitude, longitude" in decimal degrees is the place selected, any other text an error.
package com.google.android.libraries.places.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.R
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

class AutocompleteSupportFragment : Fragment() {
  private var mListener: PlaceSelectionListener? = null
  private var mField: EditText? = null
  private var mHint: CharSequence? = null
  private var mCountry: String? = null
  private var mTypeFilter: TypeFilter? = null
  private var mPlaceFields: List<Place.Field> = emptyList()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val field = EditText(inflater.context).apply {
      id = R.id.places_autocomplete_search_input
      hint = mHint
      setSingleLine()
      imeOptions = EditorInfo.IME_ACTION_SEARCH
      setOnEditorActionListener { view, _, _ -> submit(view.text.toString()); true }
    }
    mField = field
    val clearButton = AppCompatImageButton(inflater.context).apply {
      id = R.id.places_autocomplete_clear_button
      setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
      setOnClickListener { field.setText("") }
    }
    return LinearLayout(inflater.context).apply {
      addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(clearButton)
    }
  }

  private fun submit(text: String) {
    val degrees = text.split(",").map { it.trim().toDoubleOrNull() }
    val latitude = degrees.first()
    val longitude = degrees.last()
    if (degrees.size == 2 && latitude != null && longitude != null && latitude in -90.0..90.0 && longitude in -180.0..180.0) {
      mListener?.onPlaceSelected(Place(LatLng(latitude, longitude)))
    } else {
      mListener?.onError(Status(CommonStatusCodes.ERROR, "No place here is named \"$text\": give \"latitude, longitude\""))
    }
  }

  fun setOnPlaceSelectedListener(listener: PlaceSelectionListener) {
    mListener = listener
  }

  fun setHint(hint: CharSequence?) {
    mHint = hint
    mField?.hint = hint
  }

  fun setText(text: CharSequence?) {
    mField?.setText(text)
  }

  /**
   * Country, type filter and place fields are only stored and never read, so they change nothing
   * here, while in the Places SDK they limit the predictions and choose which place data comes
   * back.
   */
  fun setCountry(country: String?) {
    mCountry = country
  }

  fun setTypeFilter(typeFilter: TypeFilter?) {
    mTypeFilter = typeFilter
  }

  fun setPlaceFields(placeFields: List<Place.Field>) {
    mPlaceFields = placeFields
  }
}
