/*
 * Content for the verify button: while verifying it shows a small white spinner, a gap and
 * in-progress text, otherwise a bold label to enter the admin console.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class VerifyButtonLabel(private val verifying: Boolean) {
                @Composable
                operator fun invoke(rowScope: RowScope) {
                    // verifying is a plain Boolean fixed when the object is built, so each state
                    // change needs a new instance.
                    if (verifying) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("验证中…")
                    } else {
                        Text("进入管理后台", fontWeight = FontWeight.Bold)
                    }
                }
            }
