// Stand-in for the Places SDK's model (Google's server, which this host can't reach).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng?) {
  enum class Field { LAT_LNG }
}

enum class TypeFilter { ADDRESS }
