package com.garravik.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The member names here break the lint naming rule, so the suppression keeps the lint check from
 * failing on them.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsMainActivityKt {
    /**
     * The RowScope receiver lets these fit Row-scoped content slots, such as a material3 Button's
     * content.
     */
    internal val lambda365981883: @Composable RowScope.() -> Unit = @Composable { Text("Hide keyboard") }

    internal val lambda67328420: @Composable RowScope.() -> Unit = @Composable { Text("STOP") }

    /**
     * Members without a receiver fit plain composable slots, such as a title, text or label.
     */
    internal val lambda1256282942: @Composable () -> Unit = @Composable { Text("Address") }

    internal val lambda_1173723352: @Composable RowScope.() -> Unit = @Composable { Text("Go") }

    internal val lambda1599000100: @Composable RowScope.() -> Unit = @Composable { Text("Back") }

    internal val lambda_1165340979: @Composable RowScope.() -> Unit = @Composable { Text("Next") }

    internal val lambda_1508224788: @Composable RowScope.() -> Unit = @Composable { Text("Reload") }

    internal val lambda1758091081: @Composable RowScope.() -> Unit = @Composable { Text("Downloads") }

    internal val lambda1415207272: @Composable RowScope.() -> Unit = @Composable { Text("Open HTML File") }

    internal val lambda1072323463: @Composable RowScope.() -> Unit = @Composable { Text("Clear data") }

    internal val lambda1312272642: @Composable RowScope.() -> Unit = @Composable { Text("\u00d7") }

    internal val lambda2044537411: @Composable RowScope.() -> Unit = @Composable { Text("+ Tab") }

    internal val lambda_1804892574: @Composable RowScope.() -> Unit = @Composable { Text("Record") }

    internal val lambda_274266357: @Composable RowScope.() -> Unit = @Composable { Text("Play") }

    /**
     * This repeats the text of lambda67328420 but is a separate instance, so editing one leaves
     * the other unchanged.
     */
    internal val lambda1914271695: @Composable RowScope.() -> Unit = @Composable { Text("STOP") }

    internal val lambda1557454029: @Composable RowScope.() -> Unit = @Composable { Text("Purchase / renew") }

    internal val lambda_808581041: @Composable RowScope.() -> Unit = @Composable { Text("Open macros") }

    internal val lambda239878548: @Composable () -> Unit = @Composable { Text("License required") }

    /**
     * The purchase address is written into this text, so changing it means editing the string.
     */
    internal val lambda_943138987: @Composable () -> Unit = @Composable { Text("Activate a valid license in the macro panel. Purchase or renew at https://shop.example/") }

    internal val lambda_2038651658: @Composable RowScope.() -> Unit = @Composable { Text("Open") }

    internal val lambda534312952: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    internal val lambda_1213336579: @Composable () -> Unit = @Composable { Text("Open isolated browser profile") }

    internal val lambda2100780046: @Composable () -> Unit = @Composable { Text("Profile name") }

    internal val lambda_388514859: @Composable RowScope.() -> Unit = @Composable { Text("Clear") }

    internal val lambda_2110517545: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    internal val lambda436800220: @Composable () -> Unit = @Composable { Text("Clear browsing data?") }

    internal val lambda1723282525: @Composable () -> Unit = @Composable {
        Text(
            "Closes browser tabs and clears cookies, cached files and HTTP authentication across profiles. Macros and CSV files are kept.",
        )
    }
}
