package com.calroro.logomaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * This is file-private, so the name can repeat the one in CameraCredits.kt without a clash.
 */
private val closeButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Close")
}

/**
 * This label and the PayPal and support labels are fixed at 12.sp. The other labels keep the
 * default text size.
 */
private val refreshButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Refresh", fontSize = 12.sp)
}

private val manageSubscriptionButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Manage subscription")
}

private val topUpCreditsText:
    @Composable
    RowScope.() -> Unit = {
    Text("Top up credits with PayPal", fontSize = 12.sp)
}

private val supportContactText:
    @Composable
    RowScope.() -> Unit = {
    Text("Contact support for custom credits", fontSize = 12.sp)
}

private val termsPrivacyRefundsText:
    @Composable
    RowScope.() -> Unit = {
    Text("Terms · Privacy · Refunds")
}

private val usageHistoryButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Usage history")
}
