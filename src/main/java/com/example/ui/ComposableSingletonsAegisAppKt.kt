/*
 * Keeps one shared close-icon composable, tinted with the theme's mint colour and labelled for
 * accessibility, so callers reuse a single lambda instance.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.AegisColors

object ComposableSingletonsAegisAppKt {
    // Close icon labelled for dismissing a notification
    internal val dismissIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss notification",
            tint = AegisColors.NeonMint
        )
    }
}
