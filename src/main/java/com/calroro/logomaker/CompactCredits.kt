/*
 * Renders a dark-themed credits and plans screen from a status JSON object, along with the theme,
 * line icons and link helpers it relies on. CreditsModal supplies a scrollable bottom-sheet
 * column. CreditsSheet emits the balance panel, plan cards, payment-method tiles and an expandable
 * policy section as a flat run of children suited to such a column. Flags in the status object,
 * such as unlimited_credits, portal_ready, checkout_ready and topup_ready, decide what appears and
 * what is enabled. Taps go back through callbacks: a chosen plan passes its whole JSON object,
 * while links and prefilled support emails go to onOpen as URL strings.
 */
package com.calroro.logomaker

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Fixed subscription disclosure text, kept as a compile-time constant so it can be used wherever a
 * constant expression is required.
 */
const val SUBSCRIPTION_TERMS = "Renews monthly at the selected price until cancelled. Each paid renewal adds credits. Monthly free credits reset. Review the Terms, Privacy and Refund policies. PayPal shows the final total before you authorize payment."

/**
 * Shared palette as ARGB hex; the leading FF alpha makes every colour fully opaque, and the theme
 * and drawing code both read these values directly.
 */
val Background = Color(0xFF0C1017); val Panel = Color(0xFF121823); val Border = Color(0xFF283140); val Muted = Color(0xFF9DAAC0); val Accent = Color(0xFFB8C9FF); val Ink = Color(0xFFEDF1F8)
/**
 * Maps the palette onto a dark Material scheme and overrides only three typography slots, leaving
 * the rest at Typography defaults. LocalContentColor is forced to Ink so text drawn outside any
 * Surface still gets the light foreground instead of a default colour.
 */
@Composable fun PexureTheme(content:@Composable ()->Unit){val scheme=darkColorScheme(primary=Accent,onPrimary=Background,secondary=Color(0xFF5D80FF),background=Background,onBackground=Ink,surface=Panel,onSurface=Ink,outline=Border);val body=TextStyle(fontSize=15.sp);val bodyMedium=TextStyle(fontSize=13.sp);val title=TextStyle(fontSize=23.sp,fontWeight=FontWeight.SemiBold);val typography=Typography(titleLarge=title,bodyLarge=body,bodyMedium=bodyMedium);MaterialTheme(colorScheme=scheme,typography=typography){CompositionLocalProvider(LocalContentColor provides Ink){content()}}}

// Icons are drawn on a 24x24 grid scaled to the canvas size.
@Composable fun LineIcon(type: String, color: Color = Ink) {
    // The accessibility label is the raw type key, so screen readers announce strings such as
    // "search" or "reference".
    Canvas(Modifier.size(22.dp).semantics{contentDescription=type}) {
        // u and v are pixels per grid unit on each axis, and o maps grid coordinates to pixels.
        // The stroke is 1.65 units wide, so it scales with the icon: at a 44-pixel canvas, u is
        // about 1.83 and the stroke about 3 pixels.
        val u=size.width/24f; val v=size.height/24f; val st=Stroke(width=1.65f*u); fun o(x:Float,y:Float)=Offset(x*u,y*v)
        // Each key draws its own shape, and any key not listed falls to the else branch, an
        // eight-point star. Paths call moveTo and lineTo with u and v directly rather than o, but
        // they scale the same way.
        when(type){"account"->{drawCircle(color,radius=3.5f*u,center=o(12f,7f),style=st);drawPath(Path().apply{moveTo(4f*u,21f*v);cubicTo(4f*u,12f*v,20f*u,12f*v,20f*u,21f*v);close()},color,style=st)}
            "reference"->drawPath(Path().apply{moveTo(8f*u,17f*v);lineTo(16f*u,8f*v);cubicTo(20f*u,3f*v,24f*u,9f*v,19f*u,13f*v);lineTo(11f*u,21f*v);cubicTo(4f*u,27f*v,-1f*u,19f*v,5f*u,13f*v);lineTo(13f*u,5f*v)},color,style=st)
            "search"->{drawCircle(color,radius=6.5f*u,center=o(10f,10f),style=st);drawLine(color,o(15f,15f),o(21f,21f),strokeWidth=st.width)}
            "plus"->{drawLine(color,o(12f,5f),o(12f,19f),strokeWidth=st.width);drawLine(color,o(5f,12f),o(19f,12f),strokeWidth=st.width)}
            "check"->{drawLine(color,o(4f,12f),o(9f,17f),strokeWidth=st.width);drawLine(color,o(9f,17f),o(20f,6f),strokeWidth=st.width)}
            "shape"->drawRoundRect(color,topLeft=o(4f,4f),size=Size(16f*u,16f*v),cornerRadius=CornerRadius(2f*u),style=st)
            "style"->listOf(7f,12f,17f).forEach{y->drawPath(Path().apply{moveTo(3f*u,y*v);lineTo(12f*u,(y-4f)*v);lineTo(21f*u,y*v);lineTo(12f*u,(y+4f)*v);close()},color,style=st)}
            "chevron"->{drawLine(color,o(7f,9f),o(12f,14f),strokeWidth=st.width);drawLine(color,o(12f,14f),o(17f,9f),strokeWidth=st.width)}
            "history"->{drawCircle(color,radius=8f*u,center=o(12f,12f),style=st);drawLine(color,o(12f,7f),o(12f,12f),strokeWidth=st.width);drawLine(color,o(12f,12f),o(16f,14f),strokeWidth=st.width)}
            "download"->{drawLine(color,o(12f,3f),o(12f,16f),strokeWidth=st.width);drawLine(color,o(7f,11f),o(12f,16f),strokeWidth=st.width);drawLine(color,o(17f,11f),o(12f,16f),strokeWidth=st.width);drawLine(color,o(4f,20f),o(20f,20f),strokeWidth=st.width)}
            else->drawPath(Path().apply{moveTo(12f*u,2f*v);lineTo(15f*u,9f*v);lineTo(22f*u,12f*v);lineTo(15f*u,15f*v);lineTo(12f*u,22f*v);lineTo(9f*u,15f*v);lineTo(2f*u,12f*v);lineTo(9f*u,9f*v);close()},color,style=st)}
    }
}
/**
 * The weighted title takes all the free width, which pushes the Close button to the end of the
 * row.
 */
@Composable fun SheetTitle(title:String,close:()->Unit){Row(Modifier.fillMaxWidth().padding(bottom=12.dp),verticalAlignment=Alignment.CenterVertically){Text(title,fontSize=19.sp,fontWeight=FontWeight.SemiBold,modifier=Modifier.weight(1f));TextButton(onClick=close,content=closeButtonText)}}

private fun paymentInquiryUrlField(account:JSONObject?,key:String):String=(account?.opt(key) as? String)?.replace(Regex("[\\r\\n]"),"")?.trim().orEmpty()
// Builds a mailto: link asking support about paying with an alternative method.
fun paymentInquiryUrl(method:String,account:JSONObject?):String{val email=paymentInquiryUrlField(account,"email").ifBlank{"[enter your registered email]"};val username=paymentInquiryUrlField(account,"username");val body="Hello Brightmark Labs Support,\n\nI'd like to inquire about paying with $method.\n\nPlan or custom credit amount: [enter your preference]\nBrightmark account email: $email\n${if(username.isNotEmpty())"Brightmark account username: $username\n" else ""}Country / currency: [enter your preference]\n\nPlease let me know whether this method is available and share the payment instructions and total before I proceed.\n\nThank you.";return "mailto:support@brightmark.example?subject="+Uri.encode("Payment method inquiry — $method")+"&body="+Uri.encode(body)}
// Turns a mailto: URI into a SENDTO intent carrying the address, subject and body as extras.
fun supportMailIntent(uri:Uri):Intent{val raw=uri.encodedSchemeSpecificPart;val address=Uri.decode(raw.substringBefore('?'));val intent=Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",address,null));val mail=Uri.Builder().scheme("mailto").authority("draft").encodedQuery(raw.substringAfter('?',"")).build();intent.putExtra(Intent.EXTRA_EMAIL,arrayOf(address));mail.getQueryParameter("subject")?.let{intent.putExtra(Intent.EXTRA_SUBJECT,it)};mail.getQueryParameter("body")?.let{intent.putExtra(Intent.EXTRA_TEXT,it)};return intent}
/**
 * skipPartiallyExpanded opens the sheet at full height, and swiping it down or tapping the scrim
 * calls close. The column is capped at 660dp and scrolls. Because background comes after
 * verticalScroll, the gradient covers the whole scrolled content, and because it comes before
 * padding, it also reaches under the padding.
 */
@OptIn(ExperimentalMaterial3Api::class) @Composable fun CreditsModal(close:()->Unit,content:@Composable ColumnScope.()->Unit){ModalBottomSheet(onDismissRequest=close,sheetState=rememberModalBottomSheetState(skipPartiallyExpanded=true),shape=RoundedCornerShape(topStart=32.dp,topEnd=32.dp),containerColor=Color(0xF0131827),contentColor=Ink,scrimColor=Color.Black.copy(alpha=.48f)){Column(Modifier.fillMaxWidth().heightIn(max=660.dp).verticalScroll(rememberScrollState()).background(Brush.verticalGradient(listOf(Color(0x345D80FF),Color.Transparent))).padding(horizontal=18.dp).padding(bottom=24.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){content()}}}
/**
 * Draws nothing when credits are unlimited or wallet_balance is missing or null, since isNull is
 * true in both cases. Missing counts show as 0. free_reset_at is read as seconds and multiplied by
 * 1000 for Date, and a value of 0 or less omits the reset suffix. The date follows the device's
 * default locale format.
 */
@Composable fun CreditBalanceDetails(status:JSONObject){if(status.optBoolean("unlimited_credits")||status.isNull("wallet_balance"))return;Text("${status.optInt("wallet_balance")} wallet · ${status.optInt("plan_balance")} current plan",color=Muted,fontSize=12.sp);val reset=status.optLong("free_reset_at");Text("${status.optInt("free_balance")} monthly free credits"+if(reset>0)" · resets ${DateFormat.getDateInstance().format(Date(reset*1000))}" else "",color=Muted,fontSize=12.sp)}

/**
 * clip comes first so that both the gradient fill and the border follow the rounded shape.
 * prominent switches from a faint white tint to a bluish one. Callers add padding after this
 * modifier so their content sits inside the border.
 */
private fun Modifier.glassPanel(shape: RoundedCornerShape, prominent: Boolean = false): Modifier = clip(shape).background(Brush.linearGradient(listOf(Color(if(prominent)0x465D80FF else 0x1FFFFFFF),Color(if(prominent)0x1AC6A5FF else 0x0AFFFFFF)))).border(1.dp,Brush.linearGradient(listOf(Color.White.copy(alpha=.27f),Color.White.copy(alpha=.06f),Color(0x45849AFF))),shape)

/**
 * Lays out the credits screen from status: online gates the plan and manage buttons, and account
 * prefills support emails. Every external action goes through onOpen as a URL string. onManage is
 * optional, and the manage button is hidden when it is null.
 */
@Composable fun CreditsSheet(
    status: JSONObject,
    online: Boolean,
    trialSummary: String,
    creditDetails: String,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onPlan: (JSONObject) -> Unit,
    onOpen: (String) -> Unit,
    onUsage: () -> Unit,
    onManage: (() -> Unit)? = null,
    account: JSONObject? = null
) {
    // This is local UI state; it resets to collapsed whenever the sheet leaves composition.
    var expanded by remember { mutableStateOf(false) }
    SheetTitle("Credits & plans", onClose)
    // unlimited_credits overrides the numeric balance, and a missing balance shows "0 credits".
    // The trial line appears only when it is non-blank.
    Row(Modifier.fillMaxWidth().padding(bottom=14.dp).glassPanel(RoundedCornerShape(20.dp),true).padding(horizontal=15.dp,vertical=10.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(if(status.optBoolean("unlimited_credits"))"Unlimited internal credits"else"${status.optInt("balance")} credits",fontSize=24.sp,fontWeight=FontWeight.SemiBold);if(trialSummary.isNotBlank())Text(trialSummary,color=Muted,fontSize=12.sp);CreditBalanceDetails(status)};TextButton(onClick=onRefresh,content=refreshButtonText)}
    // Shown only when the portal is ready and a callback exists; when offline the button stays
    // visible but disabled.
    if(status.optBoolean("portal_ready")&&onManage!=null)TextButton(onClick=onManage,enabled=online,content=manageSubscriptionButtonText)
    // True when any plan's planned regular price is above its current price. For example, 1400
    // against 999 gives true. A missing plans array gives null, which fails the ==true check, and
    // non-object entries compare 0 with 0.
    val plans=status.optJSONArray("plans");val hasIntro=plans?.let{(0 until it.length()).any{i->it.optJSONObject(i)?.optInt("planned_regular_price_cents")?:0>(it.optJSONObject(i)?.optInt("price_cents")?:0)}}==true
    if(hasIntro)Text("Introductory pricing · about 30% below planned regular pricing",color=Accent,fontSize=12.sp,modifier=Modifier.padding(bottom=6.dp))
    // Entries that are not objects are skipped. The "studio" plan gets the prominent panel and a
    // filled button. Credits use US grouping, so 12000 shows as "12,000". Prices are in cents: 999
    // shows "$9.99 / mo", while 1500 shows "$15.00", which removeSuffix trims to "$15 / mo". A
    // plan that is ready for checkout but viewed offline still reads "Choose plan", only disabled.
    plans?.let{array->repeat(array.length()){i->val plan=array.optJSONObject(i)?:return@repeat;val strong=plan.optString("id")=="studio";Box(Modifier.fillMaxWidth().padding(vertical=4.dp).glassPanel(RoundedCornerShape(18.dp),strong)){Row(Modifier.fillMaxWidth().padding(horizontal=14.dp,vertical=9.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(plan.optString("name"),fontSize=15.sp,fontWeight=FontWeight.SemiBold);Text("%,d credits / month".format(Locale.US,plan.optInt("monthly_credits")),color=Muted,fontSize=12.sp);if(plan.optInt("planned_regular_price_cents")>plan.optInt("price_cents"))Text("Planned US$%.2f".format(Locale.US,plan.optInt("planned_regular_price_cents")/100.0),color=Muted,fontSize=11.sp,textDecoration=TextDecoration.LineThrough)};Column(horizontalAlignment=Alignment.End){Text("$%.2f".format(Locale.US,plan.optInt("price_cents")/100.0).removeSuffix(".00")+" / mo",fontSize=18.sp,fontWeight=FontWeight.SemiBold);TextButton(onClick={onPlan(plan)},enabled=plan.optBoolean("checkout_ready")&&online,shape=RoundedCornerShape(50),colors=ButtonDefaults.textButtonColors(containerColor=if(strong)Accent else Color.White.copy(.06f),contentColor=if(strong)Background else Accent),contentPadding=PaddingValues(horizontal=12.dp)){Text(if(plan.optBoolean("checkout_ready"))"Choose plan"else"Unavailable",fontSize=12.sp)}}}}}}
    // This note shares the hasIntro condition with the banner above, so it appears only when a
    // strike-through price is shown.
    if(hasIntro)Text("Comparison is to planned future prices, not previously charged prices. Your agreed renewal price stays unchanged.",color=Muted,fontSize=10.sp,modifier=Modifier.padding(top=5.dp,bottom=8.dp))
    // Informational only: this row has no click handler.
    Row(Modifier.fillMaxWidth().padding(vertical=7.dp).glassPanel(RoundedCornerShape(16.dp)).padding(11.dp),verticalAlignment=Alignment.CenterVertically){Image(painterResource(R.drawable.payment_paypal),"PayPal",Modifier.size(32.dp));Spacer(Modifier.width(9.dp));Column{Text("PayPal",fontSize=14.sp,fontWeight=FontWeight.SemiBold);Text("Current online payment method",color=Muted,fontSize=11.sp)}}
    Text("Want to pay using another method?",fontSize=13.sp,fontWeight=FontWeight.SemiBold,modifier=Modifier.padding(top=7.dp,bottom=6.dp))
    // Five equal-width tiles share the row. An icon id of 0 marks "Other", which falls back to the
    // drawn "reference" icon. The Surface colour is transparent so that the glassPanel fill shows
    // through. Each tap passes a mailto link for that method to onOpen.
    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(5.dp),verticalAlignment=Alignment.Top){listOf(Pair("Wise",R.drawable.payment_wise),Pair("GCash",R.drawable.payment_gcash),Pair("BPI",R.drawable.payment_bpi),Pair("Maya",R.drawable.payment_maya),Pair("Other",0)).forEach{(name,icon)->Surface(onClick={onOpen(paymentInquiryUrl(name,account))},modifier=Modifier.weight(1f).glassPanel(RoundedCornerShape(14.dp)),shape=RoundedCornerShape(14.dp),color=Color.Transparent){Column(Modifier.padding(vertical=8.dp).heightIn(min=48.dp),verticalArrangement=Arrangement.spacedBy(4.dp),horizontalAlignment=Alignment.CenterHorizontally){if(icon!=0)Image(painterResource(icon),name,Modifier.size(28.dp))else LineIcon("reference");Text(name,fontSize=11.sp)}}}}
    Text("Opens an email draft for you to review and send. Alternative methods require confirmation from support; this does not make a payment.",color=Muted,fontSize=10.sp,modifier=Modifier.padding(top=6.dp,bottom=8.dp))
    // Shown only when topup_ready is set. Unlike the plan buttons, it is not disabled when
    // offline.
    if(status.optBoolean("topup_ready"))TextButton(onClick={onOpen("https://brightmark.example/ai-topup.php")},contentPadding=PaddingValues(0.dp),content=topUpCreditsText)
    // Reuses the inquiry email, with "Custom credits" in place of a payment method name.
    TextButton(onClick={onOpen(paymentInquiryUrl("Custom credits",account))},contentPadding=PaddingValues(0.dp),content=supportContactText)
    TextButton(onClick={expanded=!expanded},contentPadding=PaddingValues(0.dp)){Text(if(expanded)"Hide credit details"else"Credit details & policies",fontSize=12.sp)}
    // creditDetails is shown as given, and usage history is handed to the caller through onUsage.
    if(expanded){Text(creditDetails,color=Muted,fontSize=12.sp);TextButton(onClick=onUsage,content=usageHistoryButtonText)
        // The policy link also goes through onOpen, so the caller decides how URLs are opened.
        TextButton(onClick={onOpen("https://brightmark.example/legal")},content=termsPrivacyRefundsText);Text("Direct-download checkout opens externally. Google Play purchases are not configured.",color=Muted,fontSize=10.sp)}
}

/**
 * These labels are kept as private RowScope lambdas so they match TextButton's content slot type;
 * this one labels SheetTitle's close button.
 */
private val closeButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Close")
}

/**
 * Smaller text keeps the refresh button compact beside the large balance figure.
 */
private val refreshButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Refresh", fontSize = 12.sp)
}

/**
 * Labels the subscription-portal button, which appears only when portal_ready is set and onManage
 * is supplied.
 */
private val manageSubscriptionButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Manage subscription")
}

/**
 * Label for the top-up link, which appears only when topup_ready is set.
 */
private val topUpCreditsText:
    @Composable
    RowScope.() -> Unit = {
    Text("Top up credits with PayPal", fontSize = 12.sp)
}

/**
 * Label for the button that opens the prefilled custom-credits inquiry email.
 */
private val supportContactText:
    @Composable
    RowScope.() -> Unit = {
    Text("Contact support for custom credits", fontSize = 12.sp)
}

/**
 * Label for the policies link, which appears only inside the expanded details section.
 */
private val termsPrivacyRefundsText:
    @Composable
    RowScope.() -> Unit = {
    Text("Terms · Privacy · Refunds")
}

/**
 * Label for the button that calls onUsage; it appears only while the details section is expanded.
 */
private val usageHistoryButtonText:
    @Composable
    RowScope.() -> Unit = {
    Text("Usage history")
}
