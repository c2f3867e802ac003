package com.calroro.logomaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Kept in a top-level val so one lambda instance is created once and reused. The RowScope receiver
 * fits content slots such as a Material3 Button's.
 */
private val agreeAndContinueButtonText: @Composable RowScope.() -> Unit = {
    Text("Agree & continue")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val monthlySubscriptionTitle: @Composable () -> Unit = {
    Text(
        text = "Monthly subscription",
        fontSize = 20.sp,
    )
}

private val renewalDisclosureText: @Composable () -> Unit = {
    Text(
        text = "Renews monthly at the selected price until cancelled. Each paid renewal adds credits. " +
            "Monthly free credits reset. Review the Terms, Privacy and Refund policies. " +
            "PayPal shows the final total before you authorize payment.",
        color = muted,
        fontSize = 14.sp,
    )
}

/**
 * This is private to the file, so it does not clash with closeButtonText in CompactCredits.kt.
 */
private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
}

private val recentUsageTitle: @Composable () -> Unit = {
    Text(
        text = "Recent usage",
        fontSize = 20.sp,
    )
}
