/*
 * Hosts the camera activity's credits screen by attaching a zero-sized ComposeView and drawing
 * everything in dialogs or a modal sheet. The owner pushes status, connectivity and account data
 * through update, which writes Compose state so an open screen recomposes. show builds the UI once
 * and close tears it down. Inside the composition, remembered state picks what is drawn: a renewal
 * disclosure for a selected plan, the usage list, or otherwise the credits sheet. User actions
 * leave through the constructor callbacks.
 */
package com.calroro.logomaker

import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.function.BiConsumer
import java.util.function.Consumer
import org.json.JSONObject

internal class CameraCredits(
    private val activity: CameraActivity,
    private val refresh: Runnable,
    private val checkout: BiConsumer<JSONObject, String>,
    private val external: Consumer<String>,
    private val manage: Runnable,
) {
    /**
     * A non-null view means the UI is attached; show and close use it to stay idempotent.
     */
    private var view: ComposeView? = null
    /**
     * Compose state, so reads during composition recompose when update assigns a new object;
     * changing the same JSONObject in place would not notify.
     */
    private var status by mutableStateOf(JSONObject())
    private var account by mutableStateOf<JSONObject?>(null)
    private var online by mutableStateOf(false)

    /**
     * Safe to call before show; the values are kept and read when the sheet or usage dialog
     * composes.
     */
    fun update(status: JSONObject, connected: Boolean, verifiedAccount: JSONObject?) {
        this.status = status
        account = verifiedAccount
        online = connected
    }

    fun show() {
        // A second show while attached is a no-op, so only one host view is ever added.
        if (view != null) return
        val composeView = ComposeView(activity).also { view = it }
        // Zero-sized host view; everything visible is drawn in dialogs and the modal sheet.
        activity.addContentView(composeView, ViewGroup.LayoutParams(0, 0))
        composeView.setContent {
            PexureTheme {
                // These states live in this composition only, so each show after a close starts
                // back at the credits sheet.
                val selectedPlan = remember { mutableStateOf<JSONObject?>(null) }
                // Filled when a plan is picked, so checkout gets the terms version shown at
                // selection even if a later update changes status.
                val termsVersion = remember { mutableStateOf("") }
                val showingUsage = remember { mutableStateOf(false) }
                // Precedence is selected plan, then usage, then sheet; every dialog button calls
                // close, which removes the whole screen rather than returning to the sheet.
                selectedPlan.value?.let { plan ->
                    AlertDialog(
                        onDismissRequest = { close() },
                        title = monthlySubscriptionTitle,
                        text = renewalDisclosureText,
                        confirmButton = {
                            Button(
                                onClick = { close(); checkout.accept(plan, termsVersion.value) },
                                shape = RoundedCornerShape(10.dp),
                                content = agreeAndContinueButtonText,
                            )
                        },
                        dismissButton = { TextButton(onClick = { close() }, content = cancelButtonText) },
                        containerColor = Panel,
                    )
                } ?: if (showingUsage.value) {
                    AlertDialog(
                        onDismissRequest = { close() },
                        title = { Text("Usage history") },
                        confirmButton = { TextButton(onClick = { close() }) { Text("Done") } },
                        text = {
                            Column(
                                modifier = Modifier
                                    .heightIn(max = 380.dp)
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // A missing key and an empty array both lead to the placeholder
                                // line.
                                val usage = status.optJSONArray("usage")
                                if (usage == null || usage.length() == 0) {
                                    Text("No recent credit activity.", color = Muted)
                                } else {
                                    // Lists at most the first ten entries, so with 25 entries only
                                    // indices 0 to 9 are read; non-object entries are skipped and
                                    // not replaced, so fewer lines may appear.
                                    for (index in 0 until kotlin.math.min(10, usage.length())) {
                                        val item = usage.optJSONObject(index) ?: continue
                                        // For example kind "ai_enhance" becomes "Ai enhance"; a
                                        // missing kind gives an empty label, and a missing amount
                                        // shows as 0.
                                        val label = item.optString("kind").replace('_', ' ')
                                            .replaceFirstChar { it.uppercase() }
                                        Text("$label · ${item.optInt("amount")} credits", color = Muted, modifier = Modifier.padding(vertical = 5.dp))
                                    }
                                }
                            }
                        },
                        containerColor = Panel,
                    )
                } else {
                    // The sheet's onPlan stores the terms version before the plan, so the
                    // disclosure dialog that replaces the sheet already has it.
                    CreditsModal({ close() }) {
                        CreditsSheet(
                            status = status,
                            online = online,
                            trialSummary = "",
                            creditDetails = "AI enhancements use your Pexure Studio credits. Local edits and exports are free.",
                            onClose = { close() },
                            onRefresh = { refresh.run() },
                            onPlan = { plan ->
                                termsVersion.value = status.optString("billing_terms_version")
                                selectedPlan.value = plan
                            },
                            onOpen = { external.accept(it) },
                            onUsage = { showingUsage.value = true },
                            onManage = { close(); manage.run() },
                            account = account,
                        )
                    }
                }
            }
        }
    }

    /**
     * Clearing view before disposing makes repeat calls no-ops and lets the next show build a
     * fresh composition; removal from the parent is skipped if the view is not attached.
     */
    fun close() {
        view?.let { composeView ->
            view = null
            composeView.disposeComposition()
            (composeView.parent as? ViewGroup)?.removeView(composeView)
        }
    }
}

/**
 * Button content slots take a RowScope receiver, so these label lambdas are typed to fit that slot
 * directly.
 */
private val agreeAndContinueButtonText: @Composable RowScope.() -> Unit = {
    Text("Agree & continue")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Title and text slots of AlertDialog take no receiver, unlike the button labels above.
 */
private val monthlySubscriptionTitle: @Composable () -> Unit = {
    Text(
        text = "Monthly subscription",
        fontSize = 20.sp,
    )
}

/**
 * Shown before checkout is called, so the user sees the renewal terms before agreeing.
 */
private val renewalDisclosureText: @Composable () -> Unit = {
    Text(
        text = "Renews monthly at the selected price until cancelled. Each paid renewal adds credits. " +
            "Monthly free credits reset. Review the Terms, Privacy and Refund policies. " +
            "PayPal shows the final total before you authorize payment.",
        color = Muted,
        fontSize = 14.sp,
    )
}

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
}

private val recentUsageTitle: @Composable () -> Unit = {
    Text(
        text = "Recent usage",
        fontSize = 20.sp,
    )
}
