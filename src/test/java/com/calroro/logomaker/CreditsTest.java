/*
 * Robolectric tests of the credit ring in the camera's top bar, the Compose credits sheet it
 * opens, and the checkout request. open() sets the ledger on the test servers before launching, so
 * the first balance the app loads already reflects it. Views are reached with Host's find and tap,
 * while sheet content is found through the Compose semantics trees of every window and clicked by
 * invoking a node's click action. Intents the app starts are read from Robolectric's queue of
 * started activities, which open() empties first. The ring's fill is measured by drawing it into a
 * bitmap and counting the pixels of its two colours.
 */
package com.calroro.logomaker;

import static com.calroro.logomaker.Host.find;
import static com.calroro.logomaker.Host.tap;
import static com.calroro.logomaker.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;

import com.calroro.standin.Ledger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The credit ring in the camera's top bar, the credits sheet it opens, and checkout. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    /**
     * The account that each launched test signs up and funds.
     */
    private static final String ADA = "ada@example.com";
    private Host host;
    private CameraActivity camera;

    @Before public void start() throws Exception { host = new Host(); }
    @After public void stop() { host.close(); }

    /** Ada's account set up by the lambda, then the app launched onto its camera: answers the ring once it shows the balance. */
    private CreditRing open(Runnable setup, String balance) throws Exception {
        // The account must exist before the setup changes its ledger.
        host.account(ADA, "ada", "correct horse");
        setup.run();
        camera = host.launch().get();
        // Waits until the shutter shows and the ring displays the expected balance rather than a
        // placeholder.
        until(() -> find(camera, "Take photo") != null && find(camera, balance) instanceof CreditRing);
        while (shadowOf(host.app).getNextStartedActivity() != null) continue; // the notification permission request
        return (CreditRing) find(camera, balance);
    }

    /** The share of the ring drawn in the arc's colour rather than the track's, as the user sees it. */
    private static float filled(CreditRing ring) {
        // A bitmap the size of the ring; a ring not yet laid out has zero size and fails here.
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifted by the view's scroll, as its parent draws it on screen.
        canvas.translate(-ring.getScrollX(), -ring.getScrollY());
        ring.draw(canvas);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int arc = 0, track = 0;
        // Only exact matches of the two colours are counted, so antialiased edges and the text
        // count as neither.
        for (int pixel : pixels) if (pixel == 0xff4d7aff) arc++; else if (pixel == 0xff374256) track++;
        // For 25 credits against a funded 100 the arc covers about a quarter, 0.25; with neither
        // colour present this is 0 / 0, which is NaN.
        return (float) arc / (arc + track);
    }

    /** The Compose node (merged semantics) showing this text or description, in any window. */
    private static SemanticsNode node(String text) {
        // Each window has its own root, so dialogs and sheets outside the activity's window are
        // searched too.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            SemanticsNode found = node(windows.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    private static SemanticsNode node(View view, String text) {
        // A Compose host view answers through its semantics tree instead of its Android children.
        if (view instanceof ViewRootForTest) return node(((ViewRootForTest) view).getSemanticsOwner().getRootSemanticsNode(), text);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SemanticsNode found = node(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static SemanticsNode node(SemanticsNode node, String text) {
        // Text and content description are held as lists, so any list-valued property with an
        // element equal to the text matches.
        for (Map.Entry<? extends SemanticsPropertyKey<?>, ?> entry : node.getConfig())
            if (entry.getValue() instanceof List && ((List<?>) entry.getValue()).stream().anyMatch(value -> text.equals(value.toString()))) return node;
        // A node is checked before its children, so the outermost match is returned.
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = node(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits for the node, then looks it up again to return it.
     */
    private static SemanticsNode shown(String text) { until(() -> node(text) != null); return node(text); }

    /** Taps the Compose element showing this text, as a user's tap (or TalkBack's) would. */
    private static void click(String text) { shown(text).getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke(); }

    /**
     * Enabled means the node has no Disabled property at all.
     */
    private static boolean enabled(String text) { return !shown(text).getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()); }

    /** Waits for the next activity the app starts. */
    private Intent started() {
        // Peeking does not consume, so the wait leaves the activity for the get to take exactly
        // one.
        until(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        return shadowOf(host.app).getNextStartedActivity();
    }


    @Test public void ringShowsTheBalanceByItsFundedShareAndThenAPaidEnhancementsDeduction() throws Exception {
        // 25 credits against a funded 100, with no free photos so the enhancement is paid in
        // credits.
        CreditRing ring = open(() -> { Ledger.grant(host.servers, ADA, 100); Ledger.setCredits(host.servers, ADA, 25); Ledger.setFreePhotos(host.servers, ADA, 0); }, "25");
        assertEquals("25 AI credits available. Funded balance 100. View credits and plans.", ring.getContentDescription());
        assertEquals(.25f, filled(ring), .03f);
        // The cost label confirms that the allowance has loaded before the listener starts
        // recording.
        until(() -> find(camera, "10 credits per AI photo") != null);
        List<String> texts = new ArrayList<>();
        ring.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { texts.add(text.toString()); }
            @Override public void afterTextChanged(Editable text) {}
        });
        tap(camera, "Take photo");
        tap(camera, "Enable AI");
        until(() -> "15".contentEquals(ring.getText()));
        // The ring shows the balance once more, then the deduction with a minus sign (U+2212),
        // then the new balance 25 − 10 = 15.
        assertEquals("[25, −10, 15]", texts.toString());
        // The fill follows: 15 of the funded 100.
        assertEquals(.15f, filled(ring), .03f);
    }

    @Test public void ringOpensTheSheetWithBalancePlansRefreshAndUsage() throws Exception {
        // The ring is a plain view, so performClick opens the sheet.
        open(() -> Ledger.grant(host.servers, ADA, 25), "25").performClick();
        shown("Credits & plans");
        shown("25 credits");
        // All 25 credits come from the wallet and none from a plan.
        shown("25 wallet · 0 current plan");
        // The reset time is in seconds, so it is multiplied by 1000 for Date.
        long reset = new NativeApi(host.app).get("/ai-design-api.php").getLong("free_reset_at");
        shown("0 monthly free credits · resets " + DateFormat.getDateInstance().format(new Date(reset * 1000)));
        shown("Starter"); shown("300 credits / month"); shown("$4.99 / mo"); shown("Planned US$6.99");
        shown("Studio"); shown("1,200 credits / month"); shown("$14.99 / mo");
        shown("Introductory pricing · about 30% below planned regular pricing");
        Ledger.grant(host.servers, ADA, 5);
        // The sheet does not update by itself: the extra grant shows only after Refresh, 25 + 5 =
        // 30.
        click("Refresh");
        shown("30 credits");
        // Usage history stays hidden until the details section is expanded.
        assertNull(node("Usage history"));
        click("Credit details & policies");
        click("Usage history");
        shown("Grant · 5 credits");
        shown("Grant · 25 credits");
        click("Done");
        // Done closes both the details and the sheet.
        until(() -> node("Done") == null && node("Credits & plans") == null);
    }

    @Test public void agreeingToAPlanOpensTheCheckoutPageInTheBrowser() throws Exception {
        // A balance of 0 and no plan; choosing a plan shows its terms before checkout.
        open(() -> {}, "0").performClick();
        click("Choose plan");
        shown("Monthly subscription");
        click("Agree & continue");
        // Agreeing hands off to the browser with a view intent.
        Intent checkout = started();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString().startsWith("https://lumenfield.example/billing/checkout/"));
        // The checkout page reports the plan as unpaid for this account.
        assertTrue(Host.open(checkout.getDataString()).endsWith("Starter for ada@example.com: not paid."));
        // The terms sheet closes once checkout opens.
        assertNull(node("Monthly subscription"));
    }

    @Test public void sheetOpensPaymentInquiriesTopUpAndTheSubscriptionPortal() throws Exception {
        open(() -> {}, "0").performClick();
        click("Wise");
        // A payment inquiry opens a mail intent that names the account in its body.
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of a mailto URI is the address.
        assertEquals("support@brightmark.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Payment method inquiry — Wise", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Brightmark account email: ada@example.com\nBrightmark account username: ada\n"));
        click("Top up credits with PayPal");
        assertEquals("https://brightmark.example/ai-topup.php", started().getDataString());
        click("Manage subscription");
        String portal = started().getDataString();
        assertTrue(portal.startsWith("https://lumenfield.example/billing/portal/"));
        // The portal page reports that this account has no subscription.
        assertTrue(Host.open(portal).endsWith("ada@example.com has no subscription."));
    }

    @Test public void offlineTheSheetShowsTheLastStatusWithThePlansDisabled() throws Exception {
        CreditRing ring = open(() -> Ledger.grant(host.servers, ADA, 25), "25");
        // The servers stop after the ring has loaded, so the sheet has only the last known status.
        host.servers.stop();
        ring.performClick();
        // Actions that need the server are disabled offline, but Refresh stays available so the
        // user can try again.
        assertTrue(!enabled("Choose plan") && !enabled("Manage subscription") && enabled("Refresh"));
        shown("25 credits");
    }

    @Test public void checkoutRequestsOnlyASignedInCurrentTermsUnchangedReadyPlan() throws Exception {
        // Lenient JSON parsing accepts the unquoted keys and single quotes.
        JSONObject plan = new JSONObject("{id:'starter',monthly_credits:300,price_cents:499,currency:'USD',interval:'month'}");
        // The status an eligible user would see: signed in, terms t2 and the same plan ready for
        // checkout; copying through toString leaves plan itself unchanged.
        JSONObject status = new JSONObject().put("authenticated", true).put("billing_terms_version", "t2").put("plans", new JSONArray().put(new JSONObject(plan.toString()).put("checkout_ready", true)));
        // A status without authenticated fails with 401.
        assertEquals("401 Sign in to your verified Brightvale Studio account to use billing.", failure(new JSONObject(), plan, "t2"));
        assertEquals("422 Billing terms changed. Open Credits & plans and review them again.", failure(status, plan, "t1"));
        // An empty terms version is refused even when both sides agree on it.
        assertEquals("422 Billing terms changed. Open Credits & plans and review them again.", failure(new JSONObject(status.toString()).put("billing_terms_version", ""), plan, ""));
        // A price that differs from the status counts as a changed plan.
        assertEquals("409 This plan changed. Open Credits & plans to review the current price.", failure(status, new JSONObject(plan.toString()).put("price_cents", 399), "t2"));
        // A plan id that the status does not list is unavailable, as is a listed one that is not
        // checkout_ready.
        assertEquals("409 This plan is currently unavailable for your account.", failure(status, new JSONObject(plan.toString()).put("id", "studio"), "t2"));
        status.getJSONArray("plans").getJSONObject(0).put("checkout_ready", false);
        assertEquals("409 This plan is currently unavailable for your account.", failure(status, plan, "t2"));
        status.getJSONArray("plans").getJSONObject(0).put("checkout_ready", true);
        // With every condition met, the request names the plan, the agreed terms and a request id.
        JSONObject request = BillingCheckout.request(status, plan, "t2");
        assertEquals("checkout starter true t2", request.getString("action") + " " + request.getString("plan") + " " + request.getBoolean("terms_agreed") + " " + request.getString("terms_version"));
        // The id is 32 lowercase hex digits and differs between two calls.
        assertTrue(request.getString("request_id").matches("[0-9a-f]{32}") && !request.getString("request_id").equals(BillingCheckout.request(status, plan, "t2").getString("request_id")));
    }

    private static String failure(JSONObject status, JSONObject plan, String terms) {
        // Turns the outcome into a string so each assertion shows what happened: "none" on
        // success, status and message for an API failure, and the exception itself for anything
        // else.
        try { BillingCheckout.request(status, plan, terms); return "none"; } catch (NativeApi.Failure failure) { return failure.status + " " + failure.getMessage(); } catch (Exception other) { return other.toString(); }
    }

    @Test public void ringShowsUnknownUnlimitedOrTheNumberWithAClampedFill() {
        // Built outside any activity and laid out by hand at 88 pixels so it can be drawn.
        CreditRing ring = new CreditRing(host.app);
        ring.setLayoutParams(new ViewGroup.LayoutParams(88, 88));
        ring.measure(View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 88, 88);
        // Before any balance is set, the ring shows a dash with nothing filled.
        assertEquals("— View AI credits and plans. 0.0", state(ring));
        ring.setBalance(3, 0, true);
        // The unlimited flag wins over the balance: an infinity sign and a full ring.
        assertEquals("∞ Unlimited AI credits. View credits and plans. 1.0", state(ring));
        ring.setBalance(1234, 1000, false);
        // 1234 over a funded 1000 is 1.234, clamped to a full ring; the numbers are grouped with
        // commas.
        assertEquals("1,234 1,234 AI credits available. Funded balance 1,000. View credits and plans. 1.0", state(ring));
        ring.setBalance(7, 0, false);
        // With no funded balance the fill is 0 and the description leaves the funded part out.
        assertEquals("7 7 AI credits available. View credits and plans. 0.0", state(ring));
    }

    /**
     * Rounds the fill to one decimal so small pixel differences do not change the comparison.
     */
    private static String state(CreditRing ring) { return ring.getText() + " " + ring.getContentDescription() + " " + Math.round(filled(ring) * 10) / 10f; }
}
