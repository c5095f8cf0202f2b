/*
 * Turns a Context into a (String) -> Unit callback that shows each message as a short Toast.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

class ShowToast(private val context: Context) : (String) -> Unit {
            override fun invoke(msg: String) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
