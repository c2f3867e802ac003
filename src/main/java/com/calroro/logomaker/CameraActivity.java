/*
 * Signs the user in through a remote account API, then runs a camera screen that saves each shot
 * as a JPEG in per-account private storage and can send a copy to a remote studio service for
 * enhancement. Control runs from authenticate to either showSignIn or openCamera; openCamera
 * builds the screen and binds the camera through bind, and takePhoto writes a file and uses the
 * allowance fields and stored consent to decide whether to queue it for enhancePhoto. Network work
 * runs one task at a time on a single-thread executor, and results are posted back to the UI
 * thread before views or fields change. Each photo's enhancement state is kept in a
 * shared-preferences file keyed by file name, but an existing enhanced copy always counts as done;
 * the thumbnail and gallery read both to choose what to show.
 */
package com.calroro.logomaker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.LruCache;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class CameraActivity extends ComponentActivity {
    /**
     * Palette shared by every view builder below. BG doubles as the text colour on primary
     * buttons, and LINE is the stroke that surface adds to every drawable.
     */
    private static final int BG = 0xFF0C1017, PANEL = 0xFF121823, LINE = 0xFF283140, ACCENT = 0xFFB8C9FF, INK = 0xFFEDF1F8, MUTED = 0xFF9DAAC0;
    private static final int GALLERY_COLUMNS = 3;
    /**
     * A GET on CAMERA_API returns the AI allowance read by applyCameraAllowance. STUDIO_API is the
     * same endpoint with a workflow query, used for generate, reject, compose and ack posts.
     */
    private static final String CAMERA_API = "/ai-camera-api.php", STUDIO_API = CAMERA_API + "?workflow=studio-v1";
    /**
     * With a single thread, requests run in the order they were submitted, so a login post and the
     * account read after it never overlap. onDestroy calls shutdownNow, which drops tasks still
     * queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate before any network task is queued.
     */
    private NativeApi api;

    /**
     * Last response from the account endpoint. The sign-in form reads auth_state, the signup form
     * reads legal.minimum_age, and the credits sheet reads account.
     */
    private JSONObject accountState = new JSONObject();
    /**
     * checkingSession stays true until the first authenticate finishes, and while it is true
     * showSignIn shows only a message. capturing blocks a second takePhoto until the save callback
     * returns. canEnhance and unlimitedCamera come from the allowance response.
     */
    private boolean checkingSession = true, capturing, canEnhance, unlimitedCamera, flashAvailable;
    /**
     * freePhotos is -1 until the allowance is known, and renderTrial shows a checking message for
     * that case. When it is 0 and neither canEnhance nor unlimitedCamera is set, takePhoto opens
     * the credits sheet instead of capturing. cameraCost is the per-photo credit price shown once
     * the free photos are used up.
     */
    private int freePhotos = -1, cameraCost;
    /**
     * Original photos with an enhancement in flight. Set.add returning false is what turns away a
     * duplicate request, and entries are removed on the UI thread when the task ends.
     */
    private final Set<File> activeEnhancements = new HashSet<>();
    private TextView status, latestLoading, trialLabel;
    /**
     * credits is null until openCamera builds the camera screen, and onResume and loadCredits use
     * that to tell whether the screen exists.
     */
    private CreditRing credits; private CameraCredits creditsSheet; private AppUpdates updates;
    /**
     * The last credits status fetched: its funded_credits is the ring's full circle for the
     * deduction shown after a paid enhancement, and the sheet shows it offline when a fetch fails.
     */
    private JSONObject creditsStatus = new JSONObject();
    /**
     * capture stays null until bind succeeds, so takePhoto and the flash button do nothing before
     * then and after a failed bind.
     */
    private PreviewView preview; private ImageCapture capture; private View shutterFlash;
    /**
     * shutterSample is the id SoundPool.load returned, passed to play on each capture.
     */
    private SoundPool shutterSound; private int shutterSample;
    /**
     * originals is the per-account photo folder set in authenticate. galleryAdapter is non-null
     * only while the gallery dialog is open.
     */
    private ImageView latestPhoto; private File originals; private BaseAdapter galleryAdapter;
    /**
     * ratioIndex indexes ratioLabels, portraitWidths and portraitHeights together, so the three
     * arrays must stay the same length and order.
     */
    private int lens = CameraSelector.LENS_FACING_BACK, ratioIndex, flash = ImageCapture.FLASH_MODE_OFF;
    private boolean grid = true;
    private final String[] ratioLabels = {"4:3", "16:9", "1:1"};
    /**
     * Ratios are written as width over height for a portrait frame, so the label "4:3" becomes 3/4
     * and "16:9" becomes 9/16 when bind builds the ViewPort.
     */
    private final int[] portraitWidths = {3, 9, 1}, portraitHeights = {4, 16, 1};
    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the activity starts. A grant opens the camera; a refusal returns to the sign-in
     * screen with a message.
     */
    private final ActivityResultLauncher<String> permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted) openCamera();
        else showSignIn("Camera permission is required to take photos.");
    });

    @Override public void onCreate(Bundle state) {
        // The helpers and the credits sheet are built before the first request, because
        // authenticate and the sheet callbacks use api.
        super.onCreate(state);
        api = new NativeApi(this); updates = new AppUpdates(this); UpdateNotifications.enable(this); PhotoTrash.schedule(this);
        // Wires the credits sheet's callbacks: refresh reopens it through loadCredits(true), and
        // plan checkout first reads the design API and then posts the request BillingCheckout
        // builds from that state. Links open with ACTION_VIEW, except mailto links, which go
        // through supportMailIntent. The portal action reads the design API and then posts a
        // portal action. A missing handler app is reported through billingError.
        creditsSheet = new CameraCredits(this, () -> loadCredits(true), (plan, termsVersion) -> billing(() -> api.post("/ai-billing-api.php", BillingCheckout.request(api.get("/ai-design-api.php"), plan, termsVersion))), url -> { Uri uri = Uri.parse(url); try { startActivity("mailto".equals(uri.getScheme()) ? CompactCreditsKt.supportMailIntent(uri) : new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException exception) { billingError(exception); } }, () -> billing(() -> { api.get("/ai-design-api.php"); return api.post("/ai-billing-api.php", new JSONObject().put("action", "portal")); }));
        // checkingSession is still true here, so this screen shows the message with no form.
        showSignIn("Checking your Lumenfield Labs session…");
        // With no credentials, this only checks whether a session already exists.
        authenticate(null, null);
    }

    /**
     * A null identifier re-reads the current session. With credentials it posts a password login
     * and then reads the account again, so the decision below uses the state after login. A camera
     * is opened only for an account with a positive id and a verified_at above zero; every other
     * outcome goes back to showSignIn.
     */
    private void authenticate(String identifier, String password) {
        network.execute(() -> {
            try {
                // The account state is always read first. When credentials are given, this first
                // value is replaced by the read after the login post.
                JSONObject next = api.get("/native-account-api.php");
                if (identifier != null) {
                    api.post("/beta-api.php", new JSONObject().put("action", "password_login").put("identifier", identifier).put("password", password));
                    next = api.get("/native-account-api.php");
                }
                // Copied into an effectively final local so the UI-thread lambda can capture it.
                JSONObject current = next;
                JSONObject account = current.optJSONObject("account");
                // A missing account yields id 0, which the check below rejects like an unverified
                // one.
                long accountId = account == null ? 0 : account.optLong("id");
                boolean verified = account != null && account.optLong("verified_at") > 0;
                runOnUiThread(() -> {
                    // The request can finish after the activity has been destroyed, and then no UI
                    // is built.
                    if (isDestroyed()) return;
                    checkingSession = false; accountState = current;
                    if (!verified || accountId <= 0) {
                        showSignIn(("verification_pending".equals(current.optString("auth_state"))) ? "Verify your email, then tap I verified my email." : "Sign in with your Lumenfield Labs account.");
                        return;
                    }
                    // Each account gets its own folder, for example files/originals/42, so one
                    // account never lists another's photos.
                    originals = new File(getFilesDir(), "originals/" + accountId);
                    // mkdirs returns false when it fails, and also when another path already
                    // exists with this name, so both cases end here.
                    if (!originals.isDirectory() && !originals.mkdirs()) {
                        showSignIn("Could not create private photo storage."); return;
                    }
                    // Asking through the launcher leads to openCamera or showSignIn from its
                    // callback.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera(); else permission.launch(Manifest.permission.CAMERA);
                });
                // Registers only a verified account, after the camera has been handed to the UI
                // thread, so the token request does not hold it up.
                CreditNotifications.register(this, api, account);
            } catch (Exception exception) {
                // checkingSession is cleared even if the activity is gone. A NativeApi.Failure
                // carries a message meant for the user; any other exception gets a generic one.
                runOnUiThread(() -> { checkingSession = false; if (!isDestroyed()) showSignIn(exception instanceof NativeApi.Failure ? exception.getMessage() : "Could not connect to Lumenfield Labs. Try again."); });
            }
        });
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel; for example
     * 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Each call returns a new drawable, so callers can restyle it (showCredits changes the stroke)
     * without touching other views.
     */
    private GradientDrawable surface(int color, int radius) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); value.setStroke(dp(1), LINE); return value; }
    /**
     * size is in sp, the unit TextView.setTextSize uses by default.
     */
    private TextView label(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    /**
     * A blank 1 px wide spacer of the given dp height.
     */
    private void space(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    /**
     * Primary buttons are accent-filled with dark text, the others panel-filled with light text,
     * and both get a ripple over the rounded surface.
     */
    private Button action(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false); button.setTextSize(14); button.setTextColor(primary ? BG : INK);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335D80FF), surface(primary ? ACCENT : PANEL, 14), null));
        button.setMinHeight(dp(50)); button.setPadding(dp(18), 0, dp(18), 0); return button;
    }

    /**
     * Adds a bold title, an 8 dp gap, the input and an 18 dp gap to parent, and returns the input
     * so the caller can read it.
     */
    private EditText field(LinearLayout parent, String title, String hint, boolean password) {
        parent.addView(label(title, 13, INK, true)); space(parent, 8);
        EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(15); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setHint(hint);
        // The password variant masks input. The email form replaces this input type after the
        // call.
        input.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT);
        input.setBackground(surface(PANEL, 12)); input.setPadding(dp(14), 0, dp(14), 0); parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); space(parent, 18); return input;
    }

    /**
     * Replaces the whole content view on every call. While the first session check runs it shows
     * only the message; afterwards it builds the sign-in form with the message as status text.
     */
    private void showSignIn(String message) {
        // Resets the bar colours in case an earlier screen changed them.
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setFitsSystemWindows(true); scroll.setBackgroundColor(BG);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_VERTICAL); page.setPadding(dp(28), dp(32), dp(28), dp(32));
        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.pexure_brand); brand.addView(mark, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView name = label("Lumenfield Labs", 18, INK, true); name.setPadding(dp(12), 0, 0, 0); brand.addView(name); page.addView(brand);
        space(page, 38); page.addView(label("Your next great shot.", 29, INK, true));
        space(page, 10); page.addView(label("Sign in to Lumenfield AI Camera", 16, MUTED, false)); space(page, 28);
        // Early return so no form can be submitted before the first session check has set
        // accountState.
        if (checkingSession) {
            page.addView(label(message, 14, MUTED, false)); scroll.addView(page); setContentView(scroll); return;
        }
        EditText email = field(page, "Email or username", "Your Lumenfield account", false);
        EditText password = field(page, "Password", "Enter your password", true);
        // This local status shadows the field of the same name, which belongs to the camera
        // screen.
        TextView status = label(message, 13, MUTED, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); page.addView(status); space(page, 18);
        Button signIn = action("Sign in", true); page.addView(signIn, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        signIn.setOnClickListener(pressed -> {
            // The identifier is checked after trimming, but the password only for being non-empty,
            // so spaces in it are kept.
            if (email.getText().toString().trim().isEmpty() || password.length() == 0) { status.setText("Enter your email or username and password."); return; }
            signIn.setEnabled(false); signIn.setText("Signing in…"); status.setText("Connecting securely…");
            // The password is cleared once its value has been passed to authenticate. A failed
            // attempt calls showSignIn again, which rebuilds the form with an enabled button.
            authenticate(email.getText().toString().trim(), password.getText().toString()); password.setText("");
        });
        addAction(page, "Create account", () -> showAccountForm(true));
        addAction(page, "Forgot password?", () -> showAccountForm(false));
        // Shown only when the last account response reported a pending verification; tapping it
        // re-reads the session.
        if ("verification_pending".equals(accountState.optString("auth_state"))) addAction(page, "I verified my email", () -> authenticate(null, null));
        space(page, 20); TextView footer = label("Original photos stay on this device.", 12, MUTED, false); footer.setGravity(Gravity.CENTER); page.addView(footer);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); setContentView(scroll);
    }
    /**
     * Adds an 8 dp gap and a full-width secondary button that runs click.
     */
    private void addAction(LinearLayout parent, String value, Runnable click) { space(parent, 8); Button button = action(value, false); button.setOnClickListener(pressed -> click.run()); parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }

    /**
     * Builds either the signup form, with username, password, terms and age boxes, or the
     * password-reset form with email only. The checkboxes are created in both modes but only added
     * and checked for signup.
     */
    private void showAccountForm(boolean signup) {
        ScrollView scroll = new ScrollView(this); scroll.setFitsSystemWindows(true); scroll.setBackgroundColor(BG);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(28), dp(28), dp(28), dp(24));
        page.addView(label(signup ? "Create your Lumenfield account" : "Reset your password", 24, INK, true)); space(page, 20);
        EditText email = field(page, "Email address", "you@example.com", false); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText username = signup ? field(page, "Username", "Choose a username", false) : null;
        EditText password = signup ? field(page, "Password", "Choose a password", true) : null;
        CheckBox terms = new CheckBox(this), age = new CheckBox(this);
        if (signup) {
            // Falls back to 18 when the account response had no legal block or no minimum_age.
            JSONObject legal = accountState.optJSONObject("legal"); int minimumAge = legal == null ? 18 : legal.optInt("minimum_age", 18);
            terms.setText("I agree to the Terms and Beta Terms and acknowledge the Privacy Policy."); age.setText("I confirm I am at least " + minimumAge + " years old.");
            terms.setTextColor(INK); age.setTextColor(INK); page.addView(terms); page.addView(age);
            addPolicy(page, "Terms", "/terms"); addPolicy(page, "Beta Terms", "/beta-terms"); addPolicy(page, "Privacy Policy", "/privacy");
        } else page.addView(label("Open the reset link in your email, then return here to sign in.", 14, MUTED, false));
        // Status starts empty and announces later changes politely to accessibility services.
        TextView status = label("", 14, ACCENT, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); page.addView(status); space(page, 12);
        Button submit = action(signup ? "Create account" : "Send reset email", true); page.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Going back always clears checkingSession-free state by rebuilding the sign-in form with
        // a fixed prompt.
        Button back = action("Back to sign in", false); space(page, 8); page.addView(back); back.setOnClickListener(pressed -> showSignIn("Sign in to continue."));
        submit.setOnClickListener(pressed -> {
            // The username and password fields are null in reset mode, so the signup flag guards
            // each read.
            String emailValue = email.getText().toString().trim(), usernameValue = signup ? username.getText().toString().trim() : "", passwordValue = signup ? password.getText().toString() : "";
            // Uses the platform's email pattern, so a bare username is rejected in both modes.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) { status.setText("Enter a valid email address."); return; }
            if (signup && (usernameValue.isEmpty() || passwordValue.isEmpty() || !terms.isChecked() || !age.isChecked())) { status.setText("Enter your username and password, accept the terms, and confirm your age."); return; }
            // Both buttons stay disabled until the request fails, so a second submit cannot be
            // queued.
            submit.setEnabled(false); back.setEnabled(false); status.setText("Sending…");
            network.execute(() -> {
                try {
                    JSONObject response;
                    if (signup) {
                        // Fetches fresh legal versions so the signup sends the versions agreed to.
                        // getJSONObject throws when they are missing; that exception is not a
                        // NativeApi.Failure, so the generic connection message is shown.
                        JSONObject legal = api.get("/native-account-api.php").getJSONObject("legal");
                        response = api.post("/native-account-api.php", new JSONObject().put("action", "signup").put("email", emailValue).put("username", usernameValue).put("password", passwordValue).put("legal_agreed", true).put("age_confirmed", true).put("marketing_allowed", false).put("legal_versions", legal.getJSONObject("versions")));
                    } else {
                        // A GET on the same endpoint is made before the reset post, as with the
                        // other posts in this class.
                        api.get("/beta-api.php");
                        response = api.post("/beta-api.php", new JSONObject().put("action", "password_reset_request").put("email", emailValue));
                    }
                    runOnUiThread(() -> {
                        // Results for a form the user already left are dropped; isAttachedToWindow
                        // is false once another content view replaced it.
                        if (isDestroyed() || !page.isAttachedToWindow()) return;
                        // After signup the session is read again; an unverified account then lands
                        // on the verification prompt.
                        if (signup) { password.setText(""); authenticate(null, null); }
                        else showSignIn(response.optString("message", "If the account exists, check your email for a reset link."));
                    });
                } catch (Exception exception) { runOnUiThread(() -> { if (!isDestroyed() && page.isAttachedToWindow()) { status.setText(exception instanceof NativeApi.Failure ? exception.getMessage() : "Could not connect. Try again."); submit.setEnabled(true); back.setEnabled(true); } }); }
            });
        });
        scroll.addView(page); setContentView(scroll);
    }

    /**
     * Opens the policy path under a fixed site root in the browser.
     */
    private void addPolicy(LinearLayout parent, String title, String path) { addAction(parent, title, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumenfield.example" + path)))); }
    /**
     * A text or icon tool at least 44 by 48 dp for touch. The ripple has no content layer and uses
     * a white rounded mask, so it shows only while pressed.
     */
    private TextView cameraTool(String value, String description) { TextView view = label(value, 15, INK, true); view.setGravity(Gravity.CENTER); view.setContentDescription(description); view.setMinWidth(dp(44)); view.setMinHeight(dp(48)); view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335D80FF), null, surface(0xFFFFFFFF, 10))); return view; }
    /**
     * Draws SVG-style path data as a stroked icon to the left of the text. A new drawable is built
     * on each call, and callers call this again to recolour an icon as an on/off indicator.
     */
    private void toolIcon(TextView view, String pathData, int size, int color) {
        android.graphics.drawable.Drawable icon = new android.graphics.drawable.Drawable() {
            // The path is parsed once per drawable, in a 24 by 24 unit coordinate space.
            private final android.graphics.Path path = androidx.core.graphics.PathParser.createPathFromPathData(pathData);
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override public void draw(Canvas canvas) {
                // Translating to the bounds and scaling by size/24 maps the 24-unit path onto the
                // icon; a 17 dp icon is drawn at 17/24 scale.
                Rect bounds = getBounds(); canvas.save(); canvas.translate(bounds.left, bounds.top);
                canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.6f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(path, paint); canvas.restore();
            }
            // Alpha and colour filters are ignored; the colour is fixed when the drawable is made.
            @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        icon.setBounds(0, 0, dp(size), dp(size)); view.setCompoundDrawables(icon, null, null, null);
        // Left padding centres the icon in a 44 dp box, or a 48 dp box for icons over 20 dp. A 17
        // dp icon gets (44 - 17) / 2 = 13 dp and a 25 dp icon gets (48 - 25) / 2 = 11 dp after
        // integer division.
        view.setPadding(dp(((size > 20 ? 48 : 44) - size) / 2), 0, 0, 0);
    }

    /**
     * Builds the camera screen, starts the credit and allowance fetches, and binds the camera
     * asynchronously once the camera provider is ready. Preview binding waits until the preview
     * stage has a non-zero size, and is repeated when its size, the lens or the ratio changes.
     */
    private void openCamera() {
        FrameLayout root = new FrameLayout(this); root.setFitsSystemWindows(true); root.setBackgroundColor(BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), 0, dp(8), 0);
        TextView title = label("AI Camera", 17, INK, true); SpannableString branded = new SpannableString("AI Camera");
        // Span 0 to 2 colours the first two characters of the title with the accent.
        branded.setSpan(new ForegroundColorSpan(ACCENT), 0, 2, 0); title.setText(branded); title.setSingleLine(); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The flash and grid tools carry only icons, so their content descriptions carry their
        // state.
        TextView flashButton = cameraTool("", "Flash off"), gridButton = cameraTool("", "Grid on"), ratioButton = cameraTool(ratioLabels[ratioIndex], "Aspect ratio");
        toolIcon(flashButton, "M13 2L4 14h7l-1 8 10-12h-8z", 17, INK); toolIcon(gridButton, "M6 6h1v1H6z M11.5 6h1v1h-1z M17 6h1v1h-1z M6 11.5h1v1H6z M11.5 11.5h1v1h-1z M17 11.5h1v1h-1z M6 17h1v1H6z M11.5 17h1v1h-1z M17 17h1v1h-1z", 17, ACCENT);
        credits = new CreditRing(this); credits.setOnClickListener(pressed -> loadCredits(true));
        for (TextView view : new TextView[]{flashButton, gridButton, ratioButton}) top.addView(view);
        top.addView(credits, new LinearLayout.LayoutParams(dp(44), dp(44)));
        FrameLayout previewStage = new FrameLayout(this); previewStage.setBackgroundColor(0xFF000000); root.addView(previewStage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // For 1:1 (ratio index 2) the frame is measured as an exact square on the smaller side of
        // the space it gets; the other ratios fill the stage and the ViewPort in bind does the
        // cropping.
        FrameLayout frame = new FrameLayout(this) { @Override protected void onMeasure(int widthSpec, int heightSpec) { if (ratioIndex == 2) { int exact = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec)), MeasureSpec.EXACTLY); super.onMeasure(exact, exact); } else super.onMeasure(widthSpec, heightSpec); } };
        // COMPATIBLE mode renders through a TextureView, which sits in the normal view hierarchy
        // under the flash and grid overlays.
        previewStage.addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)); preview = new PreviewView(this); preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE); preview.setScaleType(PreviewView.ScaleType.FILL_CENTER); frame.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A transparent white overlay that takePhoto briefly fades in as the shutter flash.
        shutterFlash = new View(this); shutterFlash.setBackgroundColor(0xFFFFFFFF); shutterFlash.setAlpha(0f); frame.addView(shutterFlash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The sound pool is made once and kept if the screen is rebuilt; onDestroy releases it.
        if (shutterSound == null) {
            // Volume keys then change the media stream the shutter sound plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            shutterSound = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
            shutterSample = shutterSound.load(this, R.raw.camera_shutter_click, 1);
        }
        // Draws rule-of-thirds lines only while grid is on, at 1/3 and 2/3 of each side. Four
        // accent brackets are always drawn around the centre: each corner sits 43 dp across and 40
        // dp down from the centre, with 12 dp arms pointing back toward it, so for x = 1, y = 1
        // the corner is at (cx + 43 dp, cy + 40 dp).
        View gridView = new View(this) { final Paint paint = new Paint(); @Override protected void onDraw(Canvas canvas) { if (grid) { paint.setColor(0x66FFFFFF); paint.setStrokeWidth(dp(1)); for (int i = 1; i < 3; i++) { float x = getWidth() * i / 3f, y = getHeight() * i / 3f; canvas.drawLine(x, 0, x, getHeight(), paint); canvas.drawLine(0, y, getWidth(), y, paint); } } paint.setColor(ACCENT); paint.setStrokeWidth(dp(2)); float cx = getWidth() / 2f, cy = getHeight() / 2f; for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) { float ax = cx + dp(43) * x, ay = cy + dp(40) * y; canvas.drawLine(ax, ay, ax - dp(12) * x, ay, paint); canvas.drawLine(ax, ay, ax, ay - dp(12) * y, paint); } } };
        frame.addView(gridView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Toggling redraws the overlay and recolours the icon, accent for on and ink for off.
        gridButton.setOnClickListener(pressed -> { grid = !grid; toolIcon(gridButton, "M6 6h1v1H6z M11.5 6h1v1h-1z M17 6h1v1h-1z M6 11.5h1v1H6z M11.5 11.5h1v1h-1z M17 11.5h1v1h-1z M6 17h1v1H6z M11.5 17h1v1h-1z M17 17h1v1h-1z", 17, grid ? ACCENT : INK); gridButton.setContentDescription(grid ? "Grid on" : "Grid off"); gridView.invalidate(); });
        // The status pill sits 12 dp above the stage bottom, and updateFrame moves it when the
        // stage runs under the bottom bar.
        status = label("Opening camera…", 12, INK, false); status.setGravity(Gravity.CENTER); status.setPadding(dp(12), dp(6), dp(12), dp(6)); status.setBackground(surface(0xCC121823, 18)); FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); statusParams.bottomMargin = dp(12); previewStage.addView(status, statusParams);
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setGravity(Gravity.CENTER); bottom.setPadding(dp(20), dp(10), dp(20), dp(14));
        TextView photoMode = label("PHOTO", 13, ACCENT, true); photoMode.setGravity(Gravity.CENTER); bottom.addView(photoMode, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View modeLine = new View(this); modeLine.setBackground(surface(ACCENT, 3)); bottom.addView(modeLine, new LinearLayout.LayoutParams(dp(36), dp(3)));
        // Runs before the allowance is fetched, so with freePhotos at -1 it shows the checking
        // message.
        trialLabel = label("", 12, MUTED, false); trialLabel.setGravity(Gravity.CENTER); trialLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); bottom.addView(trialLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); renderTrial();
        FrameLayout controls = new FrameLayout(this); bottom.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, dp(82)));
        // The newest photo's thumbnail; tapping it opens the gallery.
        latestPhoto = new ImageView(this); latestPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP); latestPhoto.setBackground(surface(PANEL, 10)); latestPhoto.setClipToOutline(true); latestPhoto.setContentDescription("Captured photos"); latestPhoto.setOnClickListener(pressed -> showPhotos());
        controls.addView(latestPhoto, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START));
        // Overlays the thumbnail when the newest photo has no viewable image yet, showing an AI
        // progress or attention mark; it also opens the gallery.
        latestLoading = label("", 10, ACCENT, true); latestLoading.setGravity(Gravity.CENTER); latestLoading.setBackground(surface(PANEL, 10)); controls.addView(latestLoading, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START)); latestLoading.setOnClickListener(pressed -> showPhotos());
        // Restarts enhancements left queued by an earlier run, then draws the thumbnail;
        // enhancePhoto refreshes it again as each one starts.
        resumeEnhancements(); updateThumbnail();
        ShutterOrbButton shutter = new ShutterOrbButton(this); shutter.setContentDescription("Take photo"); shutter.setScaleType(ImageView.ScaleType.FIT_CENTER); shutter.setPadding(0, 0, 0, 0); shutter.setBackgroundColor(0);
        GradientDrawable mask = new GradientDrawable(); mask.setShape(GradientDrawable.OVAL); mask.setColor(0xFFFFFFFF); shutter.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, mask)); shutter.setOnClickListener(pressed -> takePhoto()); controls.addView(shutter, new FrameLayout.LayoutParams(dp(82), dp(82), Gravity.CENTER));
        TextView switchButton = cameraTool("", "Switch camera"); toolIcon(switchButton, "M3 7h4l2-3h6l2 3h4v14H3z M8 13a4 4 0 0 1 7-2l1 1 M16 9v3h-3 M16 15a4 4 0 0 1-7 2l-1-1 M8 19v-3h3", 25, INK); controls.addView(switchButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END));
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, dp(56), Gravity.TOP)); root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Lays the stage out for the current ratio. It reads the bottom bar's height, so it must
        // run again whenever that height changes.
        Runnable updateFrame = () -> {
            // 16:9 fills the whole screen behind translucent bars; the other ratios sit between the bars.
            boolean transparent = ratioIndex == 1; top.setBackgroundColor(transparent ? 0x400C1017 : BG); bottom.setBackgroundColor(transparent ? 0x400C1017 : BG);
            // Changing the stage margins can change the frame's measure in the 1:1 case, so a
            // relayout is requested.
            FrameLayout.LayoutParams stageParams = (FrameLayout.LayoutParams) previewStage.getLayoutParams(); stageParams.topMargin = transparent ? 0 : dp(56); stageParams.bottomMargin = transparent ? 0 : bottom.getHeight(); previewStage.setLayoutParams(stageParams); frame.requestLayout();
            // In 16:9 the stage runs under both bars, so the grid is inset by their heights to
            // stay in the visible area.
            FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) gridView.getLayoutParams(); gridParams.topMargin = transparent ? dp(56) : 0; gridParams.bottomMargin = transparent ? bottom.getHeight() : 0; gridView.setLayoutParams(gridParams);
            statusParams.bottomMargin = dp(12) + (transparent ? bottom.getHeight() : 0); status.setLayoutParams(statusParams);
        };
        // Runs only when the height changed. updateFrame itself sets layout params, and rerunning
        // on every layout could keep triggering new passes.
        bottom.addOnLayoutChangeListener((view, left, newTop, right, newBottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (newBottom - newTop != oldBottom - oldTop) updateFrame.run();
        });
        // The bottom bar has no height yet at this point, so its margins start at 0 and are
        // corrected by the layout listener after the first pass.
        updateFrame.run(); setContentView(root); loadCredits(false); refreshTrial();
        // Ignored until a bound camera has reported a flash unit. It toggles only between on and
        // off, and the icon colour and description follow the mode.
        flashButton.setOnClickListener(pressed -> { if (!flashAvailable || capture == null) return; flash = flash == ImageCapture.FLASH_MODE_ON ? ImageCapture.FLASH_MODE_OFF : ImageCapture.FLASH_MODE_ON; capture.setFlashMode(flash); toolIcon(flashButton, "M13 2L4 14h7l-1 8 10-12h-8z", 17, flash == ImageCapture.FLASH_MODE_ON ? ACCENT : INK); flashButton.setContentDescription(flash == ImageCapture.FLASH_MODE_ON ? "Flash on" : "Flash off"); });

        // The provider future completes on the main executor, so the listener can touch views
        // directly.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            if (isDestroyed()) return;
            try {
                ProcessCameraProvider provider = future.get();
                // Falls back to the front lens on devices with no back camera.
                if (!provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) lens = CameraSelector.LENS_FACING_FRONT;
                // Rebinds with the current lens and ratio, skipped while the stage has zero size
                // because bind needs the attached display's rotation; the layout listener calls it
                // again later. bind resets flash to off, so the button is reset to match.
                Runnable bindCurrent = () -> { if (previewStage.getWidth() != 0 && previewStage.getHeight() != 0) { bind(provider); flashButton.setEnabled(flashAvailable); flashButton.setAlpha(flashAvailable ? 1f : .35f); toolIcon(flashButton, "M13 2L4 14h7l-1 8 10-12h-8z", 17, INK); flashButton.setContentDescription("Flash off"); } };
                // The switch is shown only when both lenses exist. INVISIBLE keeps its space in
                // the layout.
                switchButton.setVisibility(provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) && provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ? View.VISIBLE : View.INVISIBLE);
                switchButton.setOnClickListener(pressed -> { lens = lens == CameraSelector.LENS_FACING_BACK ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK; bindCurrent.run(); });
                // The bind is posted so it runs after the relayout that updateFrame requested for
                // the new ratio.
                ratioButton.setOnClickListener(pressed -> new AlertDialog.Builder(this).setTitle("Photo ratio").setSingleChoiceItems(ratioLabels, ratioIndex, (dialog, selected) -> { ratioIndex = selected; ratioButton.setText(ratioLabels[selected]); ratioButton.setContentDescription("Aspect ratio " + ratioLabels[selected]); dialog.dismiss(); updateFrame.run(); previewStage.post(bindCurrent); }).setNegativeButton("Cancel", null).show());
                // Rebinds only when the stage's size changed, not on every layout pass.
                previewStage.addOnLayoutChangeListener((view, left, newTop, right, newBottom, oldLeft, oldTop, oldRight, oldBottom) -> { if ((right - left) == (oldRight - oldLeft) && (newBottom - newTop) == (oldBottom - oldTop)) return; bindCurrent.run(); });
                previewStage.post(bindCurrent);
            } catch (Exception exception) { status.setVisibility(View.VISIBLE); status.setText("Camera unavailable."); }
        }, getMainExecutor());
    }

    /**
     * Lists non-empty .jpg files in the account folder, newest first by modification time. The
     * enhanced subfolder is a directory and staging files end in .tmp, so neither is listed, and a
     * capture still being written while empty is also left out. A null listing gives an empty
     * array.
     */
    private File[] photos() {
        File[] files = originals.listFiles(file -> file.isFile() && file.getName().endsWith(".jpg") && file.length() > 0);
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    /**
     * A gallery list row: either a day heading (images null) or up to GALLERY_COLUMNS photos
     * (heading null).
     */
    private static final class GalleryRow {
        final String heading; final File[] images;
        GalleryRow(String heading, File[] images) { this.heading = heading; this.images = images; }
    }

    /**
     * An existing enhanced copy always means "done". Otherwise the stored state is returned, or ""
     * when none is stored: queued, consent, limit, failed or preserved.
     */
    private String photoState(File photo) {
        if (enhancedCopy(photo).isFile()) return "done";
        return getSharedPreferences("camera-enhancements", MODE_PRIVATE).getString(photo.getName(), "");
    }

    /**
     * apply writes asynchronously, but later reads in this process see the new value at once.
     */
    private void photoState(File photo, String state) {
        getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().putString(photo.getName(), state).apply();
    }

    /**
     * Returns the file to show for a state, or null when a status tile should be shown instead
     * (queued, consent, limit and failed).
     */
    private File visiblePhoto(File originalPhoto, String state) {
        if ("done".equals(state)) return enhancedCopy(originalPhoto);
        if (state.isEmpty() || "preserved".equals(state)) return originalPhoto;
        return null;
    }

    /**
     * Shows the newest photo, or the AI status overlay when it has no viewable image yet. The
     * overlay pulses between 55% and full alpha while the photo is queued and stops otherwise. It
     * also refreshes the gallery if it is open, since every state change comes through here.
     */
    private void updateThumbnail() {
        File[] photos = photos();
        File photo = photos.length == 0 ? null : photos[0];
        String state = photo == null ? "" : photoState(photo);
        File visible = photo == null ? null : visiblePhoto(photo, state);
        latestPhoto.setImageBitmap(visible == null ? null : thumbnail(visible, dp(64)));
        latestLoading.setVisibility(photo != null && visible == null ? View.VISIBLE : View.GONE);
        // The text is set even while the overlay is hidden, so it is already right when it
        // appears.
        latestLoading.setText("queued".equals(state) ? "AI\n···" : "AI\n!");
        latestLoading.setContentDescription("queued".equals(state) ? "AI photo processing. Open gallery." : "AI photo needs attention. Open gallery.");
        if (photo != null && "queued".equals(state) && !latestLoading.hasTransientState()) {
            android.view.animation.AlphaAnimation pulse = new android.view.animation.AlphaAnimation(.55f, 1f);
            pulse.setDuration(650); pulse.setRepeatMode(android.view.animation.Animation.REVERSE); pulse.setRepeatCount(android.view.animation.Animation.INFINITE);
            latestLoading.startAnimation(pulse);
        } else if (!"queued".equals(state)) latestLoading.clearAnimation();
        // Non-null only while the gallery dialog is open; see the dismiss listener in showPhotos.
        if (galleryAdapter != null) galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Queued states are kept in preferences, so this restarts enhancements interrupted by the
     * activity closing.
     */
    private void resumeEnhancements() {
        for (File photo : photos()) if ("queued".equals(photoState(photo))) enhancePhoto(photo);
    }

    private Bitmap thumbnail(File file, int maximumSize) {
        // Decodes already scaled to fit within maximumSize on the longer side, and never upscales.
        // For example, 4000x3000 at 64 px becomes 64x48. Returns null if the file cannot be read.
        // Decoded in software, because the studio code draws it on a bitmap canvas and reads its
        // pixels, which a hardware bitmap refuses.
        try { return ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, source) -> { decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); int width = info.getSize().getWidth(), height = info.getSize().getHeight(); float scale = Math.min(1f, (float) maximumSize / Math.max(width, height)); decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))); }); }
        catch (IOException ignored) { return null; }
    }

    /**
     * Shows a full-screen gallery grouped by local date. Because photos() is sorted newest first,
     * same-day photos are adjacent; for example five photos from today and one from yesterday give
     * the rows "Today", [3 photos], [2 photos], "Yesterday", [1 photo].
     */
    private void showPhotos() {
        File[] photos = photos();
        ZoneId zone = ZoneId.systemDefault(); LocalDate today = LocalDate.now(zone);
        DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        // One heading row per day, followed by rows of up to GALLERY_COLUMNS photos from that day.
        List<GalleryRow> galleryRows = new ArrayList<>();
        for (int index = 0; index < photos.length; ) {
            LocalDate date = photoDate(photos[index], zone);
            // Today and yesterday get words; older days use the locale's medium date format.
            String heading = date.equals(today) ? "Today" : date.equals(today.minusDays(1)) ? "Yesterday" : dateFormat.format(date);
            galleryRows.add(new GalleryRow(heading, null));
            // Advances end past every photo with the same date, which is valid only because the
            // list is sorted.
            int end = index + 1; while (end < photos.length && photoDate(photos[end], zone).equals(date)) end++;
            // Slices the day's photos into rows of at most three; the last row can be shorter.
            while (index < end) { int rowEnd = Math.min(index + GALLERY_COLUMNS, end); galleryRows.add(new GalleryRow(null, Arrays.copyOfRange(photos, index, rowEnd))); index = rowEnd; }
        }
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setFitsSystemWindows(true); page.setBackgroundColor(BG);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8), 0, dp(16), 0);
        TextView back = cameraTool("←", "Back to camera"); back.setTextColor(ACCENT); back.setTextSize(24); back.setOnClickListener(pressed -> dialog.dismiss());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), MATCH_PARENT));
        header.addView(label("Captured photos", 20, INK, true));
        page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        // An empty folder yields no rows and shows a placeholder instead of a list.
        if (galleryRows.isEmpty()) { TextView empty = label("Photos you take will appear here.", 15, MUTED, false); empty.setGravity(Gravity.CENTER); page.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); }
        else {
            ListView list = new ListView(this); list.setDivider(null); list.setPadding(dp(12), 0, dp(12), dp(12)); list.setClipToPadding(false); list.setItemsCanFocus(true);
            galleryAdapter = new BaseAdapter() {
                // LruCache counts entries by default, so this keeps up to 48 thumbnails keyed by
                // the file shown.
                final LruCache<File, Bitmap> cache = new LruCache<>(48);
                @Override public int getCount() { return galleryRows.size(); }
                @Override public GalleryRow getItem(int position) { return galleryRows.get(position); }
                @Override public long getItemId(int position) { return position; }
                // Two view types keep headings and photo rows in separate recycle pools, which the
                // casts on convertView in getView rely on.
                @Override public int getViewTypeCount() { return 2; }
                @Override public int getItemViewType(int position) { return getItem(position).heading == null ? 1 : 0; }
                // Rows are not selectable as list items; taps go to the individual cells.
                @Override public boolean isEnabled(int position) { return false; }
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    GalleryRow galleryRow = getItem(position);
                    if (galleryRow.heading != null) {
                        TextView headingView = convertView == null ? label("", 16, INK, true) : (TextView) convertView;
                        headingView.setText(galleryRow.heading); headingView.setAccessibilityHeading(true); headingView.setPadding(0, dp(16), 0, dp(9));
                        return headingView;
                    }
                    LinearLayout row = convertView == null ? new LinearLayout(CameraActivity.this) : (LinearLayout) convertView;
                    // The list's inner width sets the cell size. For example, 1000 px inner width
                    // with a 10 px gap (4 dp at density 2.5) gives (1000 - 20) / 3 = 326 px square
                    // cells.
                    int rowWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                    // Before the list's first layout its width is 0, so the screen width minus the
                    // 12 dp padding on each side is used.
                    if (rowWidth <= 0) rowWidth = getResources().getDisplayMetrics().widthPixels - dp(24);
                    int gap = dp(4), cellSize = Math.max(1, (rowWidth - gap * (GALLERY_COLUMNS - 1)) / GALLERY_COLUMNS);
                    // The three cells of a new row are built once; recycled rows reuse them and
                    // only rebind below.
                    if (convertView == null) {
                        row.setPadding(0, 0, 0, gap);
                        for (int cellIndex = 0; cellIndex < GALLERY_COLUMNS; cellIndex++) {
                            ImageView imageView = new ImageView(CameraActivity.this); imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setBackground(surface(PANEL, 8)); imageView.setClipToOutline(true);
                            FrameLayout cell = new FrameLayout(CameraActivity.this); cell.addView(imageView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                            TextView stateLabel = label("", 12, ACCENT, true); stateLabel.setGravity(Gravity.CENTER); stateLabel.setBackground(surface(PANEL, 8));
                            cell.addView(stateLabel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); row.addView(cell);
                        }
                    }
                    for (int cellIndex = 0; cellIndex < GALLERY_COLUMNS; cellIndex++) {
                        FrameLayout cell = (FrameLayout) row.getChildAt(cellIndex); ImageView imageView = (ImageView) cell.getChildAt(0); TextView stateLabel = (TextView) cell.getChildAt(1);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, cellSize, 1); if (cellIndex > 0) params.setMarginStart(gap); cell.setLayoutParams(params);
                        // Spare cells in a short row stay in the layout but invisible, so the
                        // cells that are shown keep the same width.
                        if (cellIndex >= galleryRow.images.length) { cell.setVisibility(View.INVISIBLE); imageView.setImageDrawable(null); imageView.setOnClickListener(null); continue; }
                        File current = galleryRow.images[cellIndex]; cell.setVisibility(View.VISIBLE); String state = photoState(current); File visible = visiblePhoto(current, state);
                        // A recycled cell may still be pulsing from an earlier queued photo, so
                        // the animation is cleared before rebinding.
                        stateLabel.clearAnimation(); stateLabel.setVisibility(visible == null ? View.VISIBLE : View.GONE); imageView.setVisibility(visible == null ? View.INVISIBLE : View.VISIBLE);
                        if (visible == null) {
                            // Queued and limit tiles are not tappable. A consent tile asks for
                            // consent, and a failed one retries the enhancement.
                            imageView.setImageDrawable(null); boolean queued = "queued".equals(state), limit = "limit".equals(state), consent = "consent".equals(state); stateLabel.setText(queued ? "✦ AI\nEnhancing…" : limit ? "AI limit reached" : consent ? "Enable AI enhancement" : "AI unavailable\nTap to retry");
                            stateLabel.setOnClickListener(queued || limit ? null : pressed -> { if (consent) askEnhancementConsent(current); else enhancePhoto(current); });
                            if (queued) { android.view.animation.AlphaAnimation pulse = new android.view.animation.AlphaAnimation(.6f, 1f); pulse.setDuration(650); pulse.setRepeatMode(android.view.animation.Animation.REVERSE); pulse.setRepeatCount(android.view.animation.Animation.INFINITE); stateLabel.startAnimation(pulse); }
                        } else {
                            // Thumbnails are decoded at twice the cell size, capped at 384 px, and
                            // cached per file.
                            Bitmap bitmap = cache.get(visible); if (bitmap == null) { bitmap = thumbnail(visible, Math.min(384, cellSize * 2)); if (bitmap != null) cache.put(visible, bitmap); }
                            // A preserved photo's description says its original was kept. Tapping
                            // opens the viewer with both the original and the shown file.
                            imageView.setImageBitmap(bitmap); imageView.setContentDescription((preserved(state) ? "Original kept to preserve detail. " : "") + "Photo taken " + DateFormat.getDateTimeInstance().format(new java.util.Date(current.lastModified()))); imageView.setOnClickListener(pressed -> showGalleryPhoto(current, visible, preserved(state)));
                        }
                    }
                    return row;
                }
            };
            // Clearing the adapter on dismiss stops updateThumbnail from refreshing a closed list.
            list.setAdapter(galleryAdapter); dialog.setOnDismissListener(ignored -> galleryAdapter = null); page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        dialog.setContentView(page); dialog.show();
        // The window size is set after show, once the dialog has a window to size.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setStatusBarColor(BG); dialog.getWindow().setNavigationBarColor(BG);
    }

    /**
     * The local calendar date of the file's modification time in the given zone.
     */
    private LocalDate photoDate(File photo, ZoneId zone) { return Instant.ofEpochMilli(photo.lastModified()).atZone(zone).toLocalDate(); }
    private boolean preserved(String state) { return "preserved".equals(state); }

    /**
     * Full-screen viewer. When the shown file differs from the original (an enhanced copy),
     * Original and Enhanced tabs swap the image, decoding up to 1600 px on each tap. A preserved
     * photo gets a note instead.
     */
    private void showGalleryPhoto(File original, File visible, boolean preservesDetail) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        LinearLayout page = new LinearLayout(this); page.setFitsSystemWindows(true); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(BG);
        TextView close = cameraTool("←    Captured photos", "Back to captured photos"); close.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); close.setPadding(dp(16), 0, dp(16), 0); close.setOnClickListener(pressed -> dialog.dismiss());
        page.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription("Captured photo"); image.setImageBitmap(thumbnail(visible, 1600));
        if (!visible.equals(original)) { LinearLayout tabs = new LinearLayout(this); TextView originalTab = cameraTool("Original", "View original"), enhancedTab = cameraTool("Enhanced", "View studio enhancement"); originalTab.setOnClickListener(pressed -> image.setImageBitmap(thumbnail(original, 1600))); enhancedTab.setOnClickListener(pressed -> image.setImageBitmap(thumbnail(visible, 1600))); tabs.addView(originalTab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); tabs.addView(enhancedTab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); page.addView(tabs); }
        else if (preservesDetail) page.addView(label("Original kept to preserve detail.", 13, MUTED, false));
        page.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        dialog.setContentView(page); dialog.show(); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); dialog.getWindow().setStatusBarColor(BG); dialog.getWindow().setNavigationBarColor(BG);
    }

    /**
     * Credits and allowance are refreshed only once the camera screen exists. The update helper is
     * resumed on every resume.
     */
    @Override protected void onResume() { super.onResume(); if (credits != null) { loadCredits(false); refreshTrial(); } updates.resume(); }
    private final NumberFormat numbers = NumberFormat.getIntegerInstance();

    /**
     * visible marks a request the user made: the ring is disabled until it ends, the sheet opens
     * with the result, and failures are shown. Background refreshes only update the ring.
     */
    private void loadCredits(boolean visible) {
        if (visible) credits.setEnabled(false);
        network.execute(() -> {
            try {
                JSONObject state = api.get("/ai-design-api.php");
                runOnUiThread(() -> {
                    // The screen may have been rebuilt or closed while the request ran, and then
                    // the result is dropped.
                    if (isDestroyed() || credits == null || !credits.isAttachedToWindow()) return;
                    // Stored so the offline sheet and showDeduction can use it later.
                    creditsStatus = state; credits.setBalance(state.optLong("balance"), state.optLong("funded_credits"), state.optBoolean("unlimited_credits"));
                    if (visible) { credits.setEnabled(true); creditsSheet.update(state, true, accountState.optJSONObject("account")); creditsSheet.show(); }
                });
            } catch (Exception exception) {
                // Background refreshes fail silently. Only an opening the user asked for shows an
                // error.
                // A status fetched earlier is then shown offline, with its plans unavailable.
                if (visible) runOnUiThread(() -> { if (credits != null) credits.setEnabled(true); billingError(exception); if (!isDestroyed() && creditsStatus.length() > 0) { creditsSheet.update(creditsStatus, false, accountState.optJSONObject("account")); creditsSheet.show(); } });
            }
        });
    }
    /**
     * A bottom sheet with a grip, a title and a close button around a scrolling body. The window
     * is styled after show, with a transparent background so the rounded panel shows and a 55% dim
     * behind it. The dialog is returned so callers can dismiss it from their own buttons.
     */
    private Dialog billingSheet(String title, LinearLayout body) {
        Dialog dialog = new Dialog(this); LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setBackground(surface(PANEL, 24)); panel.setPadding(dp(18), dp(10), dp(18), dp(24));
        View grip = new View(this); grip.setBackground(surface(MUTED, 4)); LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(dp(32), dp(4)); gripParams.gravity = Gravity.CENTER_HORIZONTAL; panel.addView(grip, gripParams);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(label(title, 20, INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = cameraTool("×", "Close"); close.setOnClickListener(pressed -> dialog.dismiss()); header.addView(close); panel.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.addView(body); panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); dialog.setContentView(panel); dialog.show(); Window window = dialog.getWindow(); window.setGravity(Gravity.BOTTOM); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.55f); window.setLayout(MATCH_PARENT, WRAP_CONTENT); return dialog;
    }

    /**
     * Builds the plan list from a credits status. A plan can be chosen only when it is
     * checkout_ready and the status has billing_terms_version, which confirmPlan reads for the
     * checkout. The plan with id "studio" gets a tinted card with an accent border and a primary
     * button.
     */
    private void showCredits(JSONObject state) {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout balance = new LinearLayout(this); balance.setGravity(Gravity.CENTER_VERTICAL); balance.setPadding(dp(12), dp(6), dp(8), dp(6)); balance.setBackground(surface(BG, 12));
        balance.addView(label(state.optBoolean("unlimited_credits") ? "Unlimited credits" : numbers.format(state.optInt("balance")) + " credits", 18, ACCENT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView refresh = cameraTool("Refresh", "Refresh credit balance"); refresh.setTextSize(12); balance.addView(refresh); page.addView(balance);
        // LinkedHashMap keeps the buttons in plan order when the click handlers are set below.
        Map<Button, JSONObject> choices = new LinkedHashMap<>();
        JSONArray plans = state.optJSONArray("plans");
        if (plans != null) for (int index = 0; index < plans.length(); index++) {
            JSONObject plan = plans.optJSONObject(index); if (plan == null) continue; boolean studio = "studio".equals(plan.optString("id"));
            LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(12), dp(8), dp(10), dp(8)); GradientDrawable cardBackground = surface(studio ? 0xFF1A2339 : BG, 12); if (studio) cardBackground.setStroke(dp(1), ACCENT); card.setBackground(cardBackground);
            LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.addView(label(plan.optString("name"), 15, INK, true)); text.addView(label(numbers.format(plan.optInt("monthly_credits")) + " credits / month", 12, MUTED, false)); card.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout action = new LinearLayout(this); action.setOrientation(LinearLayout.VERTICAL); action.setGravity(Gravity.END); action.addView(label(planPrice(plan), 14, INK, true)); boolean ready = plan.optBoolean("checkout_ready") && state.has("billing_terms_version"); Button choose = action(ready ? "Choose plan" : "Unavailable", studio); choose.setTextSize(12); choose.setEnabled(ready); action.addView(choose); card.addView(action); space(page, 8); page.addView(card); choices.put(choose, plan);
        }
        space(page, 12); page.addView(label("Monthly renewal · Unused credits do not roll over", 12, MUTED, false));
        TextView policies = cameraTool("Terms, privacy & refunds", "View billing policies"); policies.setTextSize(12); policies.setTextColor(ACCENT); policies.setOnClickListener(pressed -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumenfield.example/legal")))); page.addView(policies);
        // Refresh closes this sheet and reopens credits through loadCredits, which shows the
        // credits sheet.
        Dialog dialog = billingSheet("Credits & plans", page); refresh.setOnClickListener(pressed -> { dialog.dismiss(); loadCredits(true); });
        choices.forEach((button, plan) -> button.setOnClickListener(pressed -> { dialog.dismiss(); confirmPlan(state, plan, planPrice(plan)); }));
    }
    /**
     * Formats cents as US dollars with a fixed decimal point; 1299 becomes "US$12.99 / mo".
     */
    private String planPrice(JSONObject plan) { return String.format(Locale.US, "US$%.2f / mo", plan.optInt("price_cents") / 100.0); }
    /**
     * Confirms the subscription terms before checkout. Back returns to the plan list built from
     * the same status.
     */
    private void confirmPlan(JSONObject state, JSONObject plan, String price) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.addView(label(plan.optString("name") + " · " + price, 18, ACCENT, true)); space(body, 10); body.addView(label("Renews monthly until cancelled. Unused credits do not roll over. By continuing, you agree to the subscription terms.", 14, MUTED, false)); space(body, 16); Button agree = action("Agree & continue", true); body.addView(agree, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Dialog dialog = billingSheet("Monthly subscription", body); addAction(body, "Back to plans", () -> { dialog.dismiss(); showCredits(state); });
        // request_id is a random UUID with its dashes removed (32 hex characters).
        agree.setOnClickListener(pressed -> { dialog.dismiss(); billing(() -> { api.get("/ai-design-api.php"); return api.post("/ai-billing-api.php", new JSONObject().put("action", "checkout").put("plan", plan.getString("id")).put("request_id", UUID.randomUUID().toString().replace("-", "")).put("terms_agreed", true).put("terms_version", state.getString("billing_terms_version"))); }); });
    }
    /**
     * Runs a billing request on the network thread and opens the url it answers in the browser.
     * A url that is not https or has no host causes an error instead of being opened.
     */
    private void billing(java.util.concurrent.Callable<JSONObject> request) { network.execute(() -> { try { Uri uri = Uri.parse(request.call().getString("url")); if (!"https".equals(uri.getScheme()) || uri.getHost() == null) throw new IOException("Invalid checkout URL."); runOnUiThread(() -> { if (isDestroyed()) return; try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException exception) { billingError(exception); } }); } catch (Exception exception) { runOnUiThread(() -> billingError(exception)); } }); }
    /**
     * A NativeApi.Failure message is shown as is; any other error gets a generic billing message.
     */
    private void billingError(Exception exception) { if (!isDestroyed()) Toast.makeText(this, exception instanceof NativeApi.Failure ? exception.getMessage() : "Could not open billing. Try again.", Toast.LENGTH_LONG).show(); }
    /**
     * Package-visible, like the dialog methods below, and skipped once the activity is destroyed.
     */
    void toast(String message) { if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    void confirmDialog(String title, String message, String positive, String negative, Runnable onPositive) { new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(negative, null).setPositiveButton(positive, (dialog, which) -> onPositive.run()).show(); }
    /**
     * Not cancelable, so the only way out of the dialog is Update.
     */
    void requiredUpdateDialog(String title, String message, Runnable onInstall) { new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("Update", (dialog, which) -> onInstall.run()).show(); }
    /**
     * updateProgress is null whenever no download dialog is open.
     */
    private AlertDialog updateProgress; private android.widget.ProgressBar updateBar;
    /**
     * One dialog is shown for the whole download and its bar is moved in place.
     */
    void showUpdateProgress(int percent, Runnable cancel) {
        // The dialog is built on the first call only, so the cancel action from that first call is
        // the one kept.
        if (updateProgress == null) { updateBar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); updateBar.setMax(100); updateBar.setPadding(dp(24), dp(12), dp(24), 0); updateProgress = new AlertDialog.Builder(this).setTitle("Downloading update").setView(updateBar).setCancelable(false).setNegativeButton("Cancel", (dialog, which) -> cancel.run()).show(); }
        updateBar.setProgress(percent);
    }
    /**
     * Resetting to null lets the next download build a new dialog.
     */
    void hideUpdateProgress() { if (updateProgress != null) updateProgress.dismiss(); updateProgress = null; }
    /**
     * This screen has no update entry to mark, so availability only reaches the user through
     * AppUpdates' own prompts and the update notification.
     */
    void onUpdateAvailabilityChanged() {}
    /**
     * True from the start of takePhoto until its save callback runs.
     */
    boolean isCapturingPhoto() { return capturing; }

    /**
     * Rebinds preview and capture for the current lens and ratio. capture and flashAvailable are
     * cleared first, so a failed bind leaves capture and flash disabled. Both use cases share one
     * ViewPort, so the saved photo is cropped to the same frame as the preview.
     */
    private void bind(ProcessCameraProvider provider) {
        capture = null; flashAvailable = false;
        try {
            Preview view = new Preview.Builder().build();
            view.setSurfaceProvider(preview.getSurfaceProvider());
            ImageCapture image = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
            // Unbinding first releases the previous lens before the new group is bound.
            provider.unbindAll();
            // The ratio is given in portrait form together with the display rotation, and the
            // library turns it to match the rotation.
            int rotation = preview.getDisplay().getRotation(); Rational frameRatio = new Rational(portraitWidths[ratioIndex], portraitHeights[ratioIndex]);
            ViewPort viewPort = new ViewPort.Builder(frameRatio, rotation).setScaleType(ViewPort.FILL_CENTER).build();
            UseCaseGroup useCases = new UseCaseGroup.Builder().setViewPort(viewPort).addUseCase(view).addUseCase(image).build();
            Camera camera = provider.bindToLifecycle(this, new CameraSelector.Builder().requireLensFacing(lens).build(), useCases);
            // A new camera always starts with flash off, and a hidden status pill means the camera
            // is ready.
            flashAvailable = camera.getCameraInfo().hasFlashUnit(); flash = ImageCapture.FLASH_MODE_OFF; image.setFlashMode(flash); capture = image; status.setVisibility(View.GONE);
        } catch (Exception exception) { status.setVisibility(View.VISIBLE); status.setText("Could not open this camera."); }
    }

    /**
     * Captures one photo into the account folder under a random name. If the user consented and
     * there is allowance, the photo is queued for enhancement. Without consent and without an
     * "originals only" choice, it is marked for a consent prompt. Otherwise no state is recorded
     * and the original is kept as is.
     */
    private void takePhoto() {
        if (capture == null || capturing) return;
        // Out of free photos and credits: opens the credits sheet instead of taking a photo.
        if (freePhotos == 0 && !unlimitedCamera && !canEnhance) { loadCredits(true); return; }
        // The random name also becomes the studio id once ".jpg" is removed.
        capturing = true; File target = new File(originals, UUID.randomUUID() + ".jpg");
        // Enhancement is allowed when the user consented; it runs now if there are free photos
        // left (or the allowance is still unknown at -1), credits are available, or the allowance
        // is unlimited.
        boolean enhancementAllowed = getPreferences(MODE_PRIVATE).getBoolean("camera_studio_consent", false), enhanceNow = enhancementAllowed && (freePhotos != 0 || canEnhance || unlimitedCamera);
        boolean askConsent = !enhancementAllowed && (freePhotos != 0 || canEnhance || unlimitedCamera) && !getPreferences(MODE_PRIVATE).getBoolean("camera_studio_original_only", false);
        // The state is recorded under the file name before the file exists. photos() lists only
        // non-empty files, so nothing shows until the save finishes.
        if (enhanceNow || askConsent) photoState(target, enhanceNow ? "queued" : "consent");
        if (shutterSound != null) shutterSound.play(shutterSample, 1, 1, 1, 0, 1);
        // The overlay jumps to 75% and fades to 0 over 190 ms; any earlier fade is cancelled
        // first.
        shutterFlash.animate().cancel(); shutterFlash.setAlpha(.75f); shutterFlash.animate().alpha(0f).setDuration(190).start();
        // Uses the display's rotation at the moment of capture, so the saved image's orientation
        // matches how the device is held.
        capture.setTargetRotation(preview.getDisplay().getRotation());
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Mirror front-camera captures.
        metadata.setReversedHorizontal(lens == CameraSelector.LENS_FACING_FRONT);
        ImageCapture.OutputFileOptions output = new ImageCapture.OutputFileOptions.Builder(target).setMetadata(metadata).build();
        capture.takePicture(output, getMainExecutor(), new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults ignored) {
                status.setVisibility(View.GONE); capturing = false; updateThumbnail();
                // The consent prompt is shown only after the file exists, so either answer acts on
                // a saved photo.
                if (enhanceNow) enhancePhoto(target); else if (askConsent && !isDestroyed()) askEnhancementConsent(target);
            }
            // On failure the partial file and any state recorded for it are removed, and the
            // shutter works again.
            @Override public void onError(ImageCaptureException exception) { capturing = false; target.delete(); if (enhanceNow || askConsent) getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().remove(target.getName()).apply(); status.setVisibility(View.VISIBLE); status.setText("Photo could not be saved. Try again."); }
        });
    }

    /**
     * With consent already stored, enhances at once. "Originals only" stores that choice and
     * clears the photo's state to "", so the plain original shows. "Enable AI" removes that
     * choice, stores consent and starts the enhancement.
     */
    private void askEnhancementConsent(File photo) {
        if (getPreferences(MODE_PRIVATE).getBoolean("camera_studio_consent", false)) { enhancePhoto(photo); return; }
        new AlertDialog.Builder(this)
            .setTitle("Automatic AI enhancement")
            .setMessage("Allow Lumenfield to send a copy of your photo to its image-editing service for studio enhancement. Your untouched original stays on this device.")
            .setNegativeButton("Originals only", (dialog, which) -> { getPreferences(MODE_PRIVATE).edit().putBoolean("camera_studio_original_only", true).apply(); photoState(photo, ""); renderTrial(); updateThumbnail(); })
            .setPositiveButton("Enable AI", (dialog, which) -> { getPreferences(MODE_PRIVATE).edit().remove("camera_studio_original_only").putBoolean("camera_studio_consent", true).apply(); enhancePhoto(photo); }).show();
    }

    /**
     * Sets the allowance line under the mode label. For example, freePhotos 2 shows "2 free AI
     * photos left", and 0 with canEnhance and cameraCost 5 shows "5 credits per AI photo".
     */
    private void renderTrial() {
        if (trialLabel == null) return;
        // With "originals only" set and some allowance left, the line offers to turn AI back on.
        // Tapping only removes that choice, so the next capture asks for consent again.
        if (getPreferences(MODE_PRIVATE).getBoolean("camera_studio_original_only", false) && (freePhotos != 0 || canEnhance || unlimitedCamera)) {
            trialLabel.setText("AI off · Tap to enable");
            trialLabel.setOnClickListener(pressed -> { getPreferences(MODE_PRIVATE).edit().remove("camera_studio_original_only").apply(); renderTrial(); });
            return;
        }
        trialLabel.setOnClickListener(null);
        trialLabel.setText(unlimitedCamera ? "Unlimited AI enhancements" : freePhotos < 0 ? "Checking AI allowance…" : freePhotos == 0 ? (canEnhance ? cameraCost + " credits per AI photo" : "No AI credits left · Tap shutter for plans") : freePhotos == 1 ? "1 free AI photo left" : freePhotos + " free AI photos left");
    }

    /**
     * Fetches the allowance. A failure is shown only while the allowance is still unknown, with
     * the line turned into a retry button.
     */
    private void refreshTrial() {
        network.execute(() -> {
            try { JSONObject state = api.get(CAMERA_API); runOnUiThread(() -> applyCameraAllowance(state)); }
            catch (Exception ignored) { runOnUiThread(() -> { if (!isDestroyed() && freePhotos < 0 && trialLabel != null) { trialLabel.setText("Couldn’t check AI allowance · Tap to retry"); trialLabel.setOnClickListener(pressed -> refreshTrial()); } }); }
        });
    }


    /**
     * Enhanced copies live in an "enhanced" folder beside the originals, under the same file name.
     */
    private File enhancedCopy(File photo) { return new File(new File(photo.getParentFile(), "enhanced"), photo.getName()); }

    /**
     * Each key that is missing keeps the current value, so partial responses such as acks and
     * rejections update only the fields they carry.
     */
    private void applyCameraAllowance(JSONObject state) {
        if (isDestroyed()) return;
        freePhotos = state.optInt("remaining", freePhotos);
        unlimitedCamera = state.optBoolean("unlimited", unlimitedCamera);
        canEnhance = state.optBoolean("can_capture", canEnhance);
        cameraCost = state.optInt("camera_cost", cameraCost);
        renderTrial();
        // An acknowledgement paid in credits carries the charge and the new balance.
        if (state.optLong("credits_charged") > 0 && credits != null) credits.showDeduction(state.optLong("credits_charged"), state.optLong("balance"), creditsStatus.optLong("funded_credits"));
    }
    /**
     * The photo is its own input for a first enhancement.
     */
    private void enhancePhoto(File photo) { enhancePhoto(photo, photo); }
    /**
     * input is the image sent to the studio: the photo itself, or the saved copy being retouched.
     */
    private void enhancePhoto(File photo, File input) {
        // Returns if this photo is already being enhanced. The UI-thread part marks it queued and
        // shows that; the network task either resumes a staged result or uploads a letterboxed
        // copy, checks the returned image, and then stages and publishes it or rejects it and
        // keeps the original.
        if (!activeEnhancements.add(photo)) return;
        photoState(photo, "queued"); updateThumbnail();
        network.execute(() -> {
            // The studio id is the file name without ".jpg", which is also how staging files and
            // ack keys are named.
            Bitmap source = null, composition = null, result = null, studioFrame = null; String studioId = photo.getName().replace(".jpg", "");
            try {
                File enhanced = enhancedCopy(photo); File staging = new File(enhanced.getParentFile(), studioId + ".tmp");
                String savedAck = getSharedPreferences("camera-enhancements", MODE_PRIVATE).getString(studioId + ":ack", "");
                // A staged file with a stored checksum means an earlier run stopped after staging.
                // It is acknowledged and published without a new upload.
                if (staging.isFile() && !savedAck.isEmpty()) { api.get("/native-account-api.php"); finishStudioPhoto(photo, staging, studioId, savedAck); } else {
                // Decoded to at most 2048 px on the longer side; a null decode ends as a failed
                // state.
                source = thumbnail(input, 2048); if (source == null) throw new IOException("Could not read photo.");
                // Letterbox the photo, centred on a grey background, into one of the supported frame sizes.
                Rect placement = new Rect(); composition = letterbox(source, placement);
                int frameWidth = composition.getWidth(), frameHeight = composition.getHeight(), innerWidth = placement.width(), innerHeight = placement.height();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (!composition.compress(Bitmap.CompressFormat.JPEG, 94, buffer)) throw new IOException("Could not encode photo.");
                // The account endpoint is read before each studio post in this class.
                api.get("/native-account-api.php");
                JSONObject generated = api.post(STUDIO_API, new JSONObject().put("action", "generate").put("id", studioId).put("size", frameWidth + "x" + frameHeight).put("jpeg", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)));
                byte[] encoded = Base64.decode(generated.getString("image"), Base64.DEFAULT); String checksum = generated.getString("sha256");
                result = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                // Only an image with exactly the frame's size is accepted; any other size, or an
                // image that does not decode, goes to rejection.
                boolean exact = result != null && result.getWidth() == frameWidth && result.getHeight() == frameHeight;
                // Crops the photo area back out of the returned frame. letterbox centred it the
                // same way, so (frameWidth - innerWidth) / 2 equals placement.left; a 1536x1024
                // frame with a 1365 px wide photo is cropped from x = 85.
                studioFrame = exact ? Bitmap.createBitmap(result, (frameWidth - innerWidth) / 2, (frameHeight - innerHeight) / 2, innerWidth, innerHeight) : null;
                // Rejects results whose size or framing changed. The photo is marked preserved, so
                // the original stays visible, and the rejection response can update the allowance.
                if (!exact || !similarFraming(source, studioFrame)) {
                    JSONObject rejection = api.post(STUDIO_API, new JSONObject().put("action", "reject").put("id", studioId).put("sha256", checksum));
                    runOnUiThread(() -> { if (!isDestroyed()) { photoState(photo, "preserved"); applyCameraAllowance(rejection); updateThumbnail(); } });
                } else {
                    if (!enhanced.getParentFile().isDirectory() && !enhanced.getParentFile().mkdirs()) throw new IOException("Photo storage unavailable.");
                    // The result goes to a staging file first and is moved into place only after
                    // the studio acknowledges it.
                    try (FileOutputStream output = new FileOutputStream(staging)) { if (!studioFrame.compress(Bitmap.CompressFormat.JPEG, 96, output)) throw new IOException("Could not encode enhancement."); }
                    // The checksum is stored before acknowledging so an interrupted publish can resume
                    // from the staged file.
                    getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().putString(studioId + ":ack", checksum).commit();
                    finishStudioPhoto(photo, staging, studioId, checksum);
                }
                }
            } catch (Exception exception) {
                // HTTP 402 marks the photo as over its limit, and every other failure marks it
                // failed with a retry tile. The allowance is fetched again either way.
                runOnUiThread(() -> { if (!isDestroyed()) { photoState(photo, exception instanceof NativeApi.Failure && ((NativeApi.Failure) exception).status == 402 ? "limit" : "failed"); updateThumbnail(); refreshTrial(); } });
            } finally {
                // createBitmap can return its source when the crop covers it whole, so the crop is
                // recycled only if it is a separate bitmap.
                if (studioFrame != null && studioFrame != result) studioFrame.recycle();
                if (result != null) result.recycle(); if (composition != null) composition.recycle(); if (source != null) source.recycle();
                // The set is changed only on the UI thread, where enhancePhoto adds to it and
                // retouchSavedPhoto reads it.
                runOnUiThread(() -> activeEnhancements.remove(photo));
            }
        });
    }

    /**
     * Letterboxes a photo, centred on a grey background, into one of the supported studio frame
     * sizes, and sets placement to the area the photo fills.
     */
    private Bitmap letterbox(Bitmap source, Rect placement) {
        // Picks the frame from the photo's aspect ratio: below 0.87 gives 1024x1536, 0.87 to 1.15
        // gives 1024x1024, above 1.15 up to 1.65 gives 1536x1024, and above 1.65 gives 1536x864.
        float aspect = (float) source.getWidth() / source.getHeight();
        int frameWidth = aspect > 1.15f ? 1536 : 1024;
        int frameHeight = aspect < .87f ? 1536 : (aspect > 1.65f ? 864 : 1024);
        if (aspect > 1.15f && aspect <= 1.65f) frameHeight = 1024;
        // Scales to fit inside the frame. For example, 2048x1536 (aspect 1.33) goes into 1536x1024
        // at scale min(0.75, 0.667) = 0.667, giving 1365x1024 placed at left 85, top 0.
        float scale = Math.min((float) frameWidth / source.getWidth(), (float) frameHeight / source.getHeight());
        // Rounded and kept at least 1 px on each side.
        int innerWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int innerHeight = Math.max(1, Math.round(source.getHeight() * scale));
        // Centred, with integer division placing any odd leftover pixel on the right or bottom
        // margin.
        placement.set((frameWidth - innerWidth) / 2, (frameHeight - innerHeight) / 2, (frameWidth - innerWidth) / 2 + innerWidth, (frameHeight - innerHeight) / 2 + innerHeight);
        Bitmap composition = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // The grey fill stays around the photo, which is drawn scaled into placement with
        // filtering.
        Canvas canvas = new Canvas(composition); canvas.drawColor(0xFF303030); canvas.drawBitmap(source, null, placement, new Paint(Paint.FILTER_BITMAP_FLAG));
        return composition;
    }

    /**
     * Reads the stored state so a preserved photo gets its note in the viewer.
     */
    void compareEnhancement(File original, File source) { showGalleryPhoto(original, source, preserved(photoState(original))); }

    /**
     * Sends the saved photo, an original or its enhanced copy, through the studio again; the result
     * replaces the original's enhanced copy. A staged result with its checksum would be resumed
     * instead of uploaded, so both are removed first.
     */
    void retouchSavedPhoto(File source) {
        // An enhanced copy is mapped back to its original by name in the parent of the "enhanced"
        // folder; an original is used as given.
        File photo = "enhanced".equals(source.getParentFile().getName()) ? new File(source.getParentFile().getParentFile(), source.getName()) : source;
        // Ignored while this photo is already being enhanced.
        if (activeEnhancements.contains(photo)) return;
        String studioId = photo.getName().replace(".jpg", "");
        // Removes the staging file and the stored checksum, so enhancePhoto uploads the new input
        // instead of resuming.
        new File(enhancedCopy(photo).getParentFile(), studioId + ".tmp").delete(); getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().remove(studioId + ":ack").apply();
        enhancePhoto(photo, source);
    }

    /**
     * The studio recomposes the letterboxed frame, and the photo area is cropped back out, as for
     * an enhancement. The result is a new photo beside the original, which records it as parent.
     */
    void showFixComposition(File original, File source, Runnable done) {
        // Uses a fresh random id (a UUID with dashes) that also names the new file beside the
        // original. Unlike enhancePhoto, any returned image of the wrong size is an error rather
        // than a rejection, and no similarity check is made.
        network.execute(() -> {
            Bitmap photo = null, composition = null, result = null, recomposed = null; String studioId = UUID.randomUUID().toString(); File target = new File(original.getParentFile(), studioId + ".jpg");
            try {
                photo = thumbnail(source, 2048); if (photo == null) throw new IOException("Could not read photo.");
                Rect placement = new Rect(); composition = letterbox(photo, placement); ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (!composition.compress(Bitmap.CompressFormat.JPEG, 94, buffer)) throw new IOException("Could not encode photo.");
                api.get("/native-account-api.php");
                JSONObject composed = api.post(STUDIO_API, new JSONObject().put("action", "compose").put("id", studioId).put("size", composition.getWidth() + "x" + composition.getHeight()).put("jpeg", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)));
                byte[] encoded = Base64.decode(composed.getString("image"), Base64.DEFAULT); result = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                // Only a decodable image of exactly the composition's size is used.
                if (result == null || result.getWidth() != composition.getWidth() || result.getHeight() != composition.getHeight()) throw new IOException("Unexpected studio image.");
                // Crops the photo area out of the returned frame using the placement from
                // letterbox.
                recomposed = Bitmap.createBitmap(result, placement.left, placement.top, placement.width(), placement.height());
                try (FileOutputStream output = new FileOutputStream(target)) { if (!recomposed.compress(Bitmap.CompressFormat.JPEG, 96, output)) throw new IOException("Could not encode photo."); }
                // The acknowledgement is sent only after the new file is written, and its response
                // can update the allowance.
                JSONObject acknowledgement = api.post(STUDIO_API, new JSONObject().put("action", "ack").put("id", studioId).put("sha256", composed.getString("sha256")));
                // Records the original as the new photo's parent under "<new
                // name>:compositionParent".
                getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().putString(target.getName() + ":compositionParent", original.getName()).apply();
                // The new file has no state stored, so it shows as a plain original; done runs
                // only on success.
                runOnUiThread(() -> { if (!isDestroyed()) { applyCameraAllowance(acknowledgement); updateThumbnail(); done.run(); } });
            } catch (Exception exception) {
                // Nothing is kept unless the studio has acknowledged it.
                target.delete();
                // HTTP 402 becomes a limit message, other NativeApi.Failure messages are shown as
                // is, and other errors get a generic one.
                runOnUiThread(() -> toast(exception instanceof NativeApi.Failure ? (((NativeApi.Failure) exception).status == 402 ? "AI limit reached" : exception.getMessage()) : "Could not fix the composition. Try again."));
            } finally {
                if (recomposed != null && recomposed != result) recomposed.recycle();
                if (result != null) result.recycle(); if (composition != null) composition.recycle(); if (photo != null) photo.recycle();
            }
        });
    }

    /**
     * Acknowledges the staged result, moves it to the enhanced path and clears the photo's state
     * and checksum, so photoState then reports done. If the ack or the move fails, the staging
     * file and checksum stay, and the next enhancePhoto resumes from them.
     */
    private void finishStudioPhoto(File photo, File staging, String studioId, String checksum) throws Exception {
        JSONObject acknowledgement = api.post(STUDIO_API, new JSONObject().put("action", "ack").put("id", studioId).put("sha256", checksum));
        File enhanced = enhancedCopy(photo); if (!staging.renameTo(enhanced)) throw new IOException("Could not publish enhancement locally.");
        // The enhanced copy gets the original's modification time.
        enhanced.setLastModified(photo.lastModified());
        getSharedPreferences("camera-enhancements", MODE_PRIVATE).edit().remove(photo.getName()).remove(studioId + ":ack").apply();
        runOnUiThread(() -> { if (!isDestroyed()) { applyCameraAllowance(acknowledgement); updateThumbnail(); } });
    }

    // Both images are reduced to 48x48 for the comparison. The colours must have changed a little
    // but not too much, and the edge structure must stay close to the source, so geometric changes
    // are rejected while colour and exposure changes pass.
    private boolean similarFraming(Bitmap source, Bitmap result) {
        // createScaledBitmap with filtering averages each image down to 48x48 before the
        // comparison.
        Bitmap smallSource = Bitmap.createScaledBitmap(source, 48, 48, true);
        Bitmap smallResult = Bitmap.createScaledBitmap(result, 48, 48, true);
        try {
            int gridSize = 48 * 48; int[] sourcePixels = new int[gridSize], resultPixels = new int[gridSize];
            smallSource.getPixels(sourcePixels, 0, 48, 0, 0, 48, 48); smallResult.getPixels(resultPixels, 0, 48, 0, 0, 48, 48);
            double brightnessDistance = 0, edgeDistance = 0;
            for (int index = 0; index < gridSize; index++) {
                // Per pixel, the average of the absolute red, green and blue differences, from 0
                // to 255.
                brightnessDistance += (Math.abs(Color.red(resultPixels[index]) - Color.red(sourcePixels[index]))
                    + Math.abs(Color.green(resultPixels[index]) - Color.green(sourcePixels[index]))
                    + Math.abs(Color.blue(resultPixels[index]) - Color.blue(sourcePixels[index]))) / 3.0;
                // Compares the horizontal luminance step to the left neighbour in the result and
                // in the source; the first column has no left neighbour.
                if (index % 48 > 0) edgeDistance += Math.abs((luminance(resultPixels[index]) - luminance(resultPixels[index - 1])) - (luminance(sourcePixels[index]) - luminance(sourcePixels[index - 1])));
                // Compares the vertical step to the pixel above in the same way; the first row is
                // skipped.
                if (index >= 48) edgeDistance += Math.abs((luminance(resultPixels[index]) - luminance(resultPixels[index - 48])) - (luminance(sourcePixels[index]) - luminance(sourcePixels[index - 48])));
            }
            double meanBrightnessDistance = brightnessDistance / gridSize;
            // Each of 48 rows has 47 horizontal steps and each of 48 columns has 47 vertical
            // steps, so 2 × 48 × 47 = 4512 differences in all.
            double averageEdgeDistance = edgeDistance / (2.0 * 48 * (48 - 1));
            return meanBrightnessDistance >= .7 && meanBrightnessDistance <= 32 && averageEdgeDistance <= 14;
        } finally {
            // createScaledBitmap can return its input when it is already 48x48, and the caller's
            // bitmap must not be recycled here.
            if (smallSource != source) smallSource.recycle(); if (smallResult != result) smallResult.recycle();
        }
    }

    /**
     * The weights sum to 256, so the shift by 8 divides by 256 and keeps the result between 0 and
     * 255; white gives 255 × 256 >> 8 = 255.
     */
    private int luminance(int color) { return (Color.red(color) * 54 + Color.green(color) * 183 + Color.blue(color) * 19) >> 8; }
    /**
     * shutdownNow interrupts the running network task and drops queued ones. Callbacks already on
     * the UI queue check isDestroyed before touching views.
     */
    @Override protected void onDestroy() { if (shutterSound != null) shutterSound.release(); updates.close(); network.shutdownNow(); super.onDestroy(); }
}
