/*
 * Activity subclass whose only member is a Context field referring to itself.
 */
package com.midatec.whatsappstickers

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

class Detalhes : AppCompatActivity() {

  var cn: Context = this
}
