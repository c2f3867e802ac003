/*
 * Builds a checkout request only when the chosen plan and the agreed terms match the server
 * status. Any mismatch throws NativeApi.Failure with an HTTP-style code and a message for the
 * user.
 */
package com.calroro.logomaker;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingCheckout {
    private BillingCheckout() {}

    static JSONObject request(
            JSONObject status,
            JSONObject plan,
            String agreedTermsVersion) throws Exception {
        if (!status.optBoolean("authenticated")) {
            throw new NativeApi.Failure(
                    401,
                    "Sign in to your verified Brightvale Studio account to use billing.");
        }

        String currentTermsVersion = status.optString("billing_terms_version", "");
        // An empty server terms version is refused even when agreedTermsVersion is empty too.
        if (currentTermsVersion.isEmpty()
                || !currentTermsVersion.equals(agreedTermsVersion)) {
            throw new NativeApi.Failure(
                    422,
                    "Billing terms changed. Open Credits & plans and review them again.");
        }

        String planId = plan.getString("id");
        JSONArray plans = status.optJSONArray("plans");
        // Looks for the first server plan with the same id, skipping null entries.
        for (int index = 0; plans != null && index < plans.length(); ++index) {
            JSONObject serverPlan = plans.optJSONObject(index);
            if (serverPlan == null || !planId.equals(serverPlan.optString("id"))) {
                continue;
            }

            if (!serverPlan.optBoolean("checkout_ready")) {
                // If the matching plan is not checkout_ready, the loop exits to the unavailable
                // error without looking at later entries that share the id.
                break;
            }

            // Price, credits, currency and interval must all equal the server's values. Missing
            // numbers read as 0 and missing strings as empty on both sides.
            if (plan.optInt("price_cents")
                    != serverPlan.optInt("price_cents")
                    || plan.optInt("monthly_credits")
                    != serverPlan.optInt("monthly_credits")
                    || !plan.optString("currency")
                    .equals(serverPlan.optString("currency"))
                    || !plan.optString("interval")
                    .equals(serverPlan.optString("interval"))) {
                throw new NativeApi.Failure(
                        409,
                        "This plan changed. Open Credits & plans to review the current price.");
            }

            // request_id is a random UUID written as 32 hex digits without dashes.
            return new JSONObject()
                    .put("action", "checkout")
                    .put("plan", planId)
                    .put(
                            "request_id",
                            UUID.randomUUID().toString().replace("-", ""))
                    .put("terms_agreed", true)
                    .put("terms_version", currentTermsVersion);
        }

        // Reached when plans is missing, when no plan has this id, or when the matching plan is
        // not checkout_ready.
        throw new NativeApi.Failure(
                409,
                "This plan is currently unavailable for your account.");
    }
}
