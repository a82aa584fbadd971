/*
 * An AppCompatActivity with no additions, which the sticker screens build on.
 */
package com.midatec.whatsappstickers.whatsapp_api

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
