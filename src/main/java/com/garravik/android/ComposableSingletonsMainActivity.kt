/*
 * Holds fixed text labels as composable lambdas, each drawing a single Text with a constant
 * string. Each lambda is built once as a field of the object, so every caller shares the same
 * instance rather than creating a new lambda on each recomposition. Most take a RowScope receiver,
 * which matches content slots such as a Material 3 Button's. The rest take no receiver and fit
 * plain composable slots such as a dialog's title or text, or a text field's label.
 */
package com.garravik.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivityKt {
    /**
     * Because of the RowScope receiver, this and the other RowScope labels can only be passed
     * where a row-scoped slot is expected, not into a plain composable parameter.
     */
    internal val hideKeyboardLabel: @Composable RowScope.() -> Unit = @Composable { Text("Hide keyboard") }

    internal val topStopLabel: @Composable RowScope.() -> Unit = @Composable { Text("STOP") }

    /**
     * This label has no receiver, so it fits a plain composable slot, such as a text field label,
     * rather than a button body.
     */
    internal val addressLabel: @Composable () -> Unit = @Composable { Text("Address") }

    internal val goLabel: @Composable RowScope.() -> Unit = @Composable { Text("Go") }

    internal val backLabel: @Composable RowScope.() -> Unit = @Composable { Text("Back") }

    internal val nextLabel: @Composable RowScope.() -> Unit = @Composable { Text("Next") }

    internal val reloadLabel: @Composable RowScope.() -> Unit = @Composable { Text("Reload") }

    internal val downloadsLabel: @Composable RowScope.() -> Unit = @Composable { Text("Downloads") }

    internal val openHtmlFileLabel: @Composable RowScope.() -> Unit = @Composable { Text("Open HTML File") }

    internal val clearDataLabel: @Composable RowScope.() -> Unit = @Composable { Text("Clear data") }

    internal val closeTabLabel: @Composable RowScope.() -> Unit = @Composable { Text("\u00d7") }

    internal val addTabLabel: @Composable RowScope.() -> Unit = @Composable { Text("+ Tab") }

    internal val recordLabel: @Composable RowScope.() -> Unit = @Composable { Text("Record") }

    internal val playLabel: @Composable RowScope.() -> Unit = @Composable { Text("Play") }

    /**
     * This repeats the text of topStopLabel but is a separate instance, so editing one leaves
     * the other unchanged.
     */
    internal val macroStopLabel: @Composable RowScope.() -> Unit = @Composable { Text("STOP") }

    internal val purchaseLabel: @Composable RowScope.() -> Unit = @Composable { Text("Purchase / renew") }

    internal val openMacrosLabel: @Composable RowScope.() -> Unit = @Composable { Text("Open macros") }

    /**
     * The license title and text pair take no receiver, so both can fill the plain title and text
     * slots of a dialog.
     */
    internal val licenseTitle: @Composable () -> Unit = @Composable { Text("License required") }

    internal val licenseText: @Composable () -> Unit = @Composable { Text("Activate a valid license in the macro panel. Purchase or renew at https://shop.example/") }

    internal val openProfileLabel: @Composable RowScope.() -> Unit = @Composable { Text("Open") }

    internal val cancelProfileLabel: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    internal val profileTitle: @Composable () -> Unit = @Composable { Text("Open isolated browser profile") }

    internal val profileNameLabel: @Composable () -> Unit = @Composable { Text("Profile name") }

    internal val clearLabel: @Composable RowScope.() -> Unit = @Composable { Text("Clear") }

    internal val cancelClearLabel: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    internal val clearTitle: @Composable () -> Unit = @Composable { Text("Clear browsing data?") }

    /**
     * The string spans lines only for layout; it is still one Text call with one constant string.
     */
    internal val clearText: @Composable () -> Unit = @Composable {
        Text(
            "Closes browser tabs and clears cookies, cached files and HTTP authentication across profiles. Macros and CSV files are kept.",
        )
    }
}
