package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * The casts below turn the library's lambda type into function types whose generic parameters
 * erasure cannot check at runtime.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MomentPublishScreenKt` {
    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        951819558, false, `ComposableSingletons$MomentPublishScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * RowScope comes first in this Function3, so the instance fits a Row content slot rather than
     * a plain composable one.
     */
    @JvmField
    var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1600615972, false, `ComposableSingletons$MomentPublishScreenKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        832496437, false, `ComposableSingletons$MomentPublishScreenKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1142444500, false, `ComposableSingletons$MomentPublishScreenKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Colour comes from mTextPrimary() on each composition, not once when the object loads.
     */
    @JvmField
    var lambda_5: @Composable () -> Unit = {
        Text("\u8c01\u53ef\u4ee5\u770b", color = mTextPrimary(), fontSize = 16.sp)
    }

    /**
     * Each getter returns the shared var, so reassigning the field changes what every later caller
     * gets.
     */
    fun `getLambda_1$app_release`(): Function2<Composer, Int, Unit> {
        return lambda_1
    }

    fun `getLambda_2$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda_2
    }

    fun `getLambda_3$app_release`(): Function2<Composer, Int, Unit> {
        return lambda_3
    }

    fun `getLambda_4$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda_4
    }

    fun `getLambda_5$app_release`(): @Composable () -> Unit {
        return lambda_5
    }
}
