// Stand-in for AdMob's banner (an ad service, not rebuilt here): a plain strip that shows "Ad"
// once an ad is loaded. It loads nothing from anywhere.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
  fun loadAd(request: AdRequest) {
    text = "Ad"
    gravity = Gravity.CENTER
    setTextColor(Color.BLACK)
    setBackgroundColor(0xFFFFD54F.toInt())
  }
}

class AdRequest private constructor() {
  class Builder {
    fun build() = AdRequest()
  }
}
