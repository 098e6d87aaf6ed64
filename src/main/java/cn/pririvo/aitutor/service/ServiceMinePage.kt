/*
 * Renders the account ("mine") area: a title lookup for its sub-pages, the main page with a
 * profile card, wallet card and settings rows, a reusable wallet card with a balance breakdown
 * dialog, and a recent-bill list with a detail dialog. Data comes in through ServiceUiState and
 * plain parameters, and navigation goes back out only through callbacks that carry string page
 * keys, which mineTitle turns into titles. Each dialog's visibility lives in local remembered
 * state, so no caller has to manage it. The cards show amounts rounded by WholePoints, while the
 * dialogs show exact values through MicroPoints.format.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.LocalUiCopy

/**
 * Maps a sub-page key to its localized title, and any key not in the map falls back to the mine
 * tab title. For example, "orders" yields service.mine.orders and "" yields shell.tab.mine. The
 * map is rebuilt on every call, so all six copy lookups run whatever key is passed.
 */
fun mineTitle(copy: UiCopy, page: String): String = mapOf(
    "profiles" to copy.get("service.mine.profiles"),
    "topup" to copy.get("service.money.topup"),
    "bills" to copy.get("service.mine.billTitle"),
    "orders" to copy.get("service.mine.orders"),
    "security" to copy.get("service.mine.security"),
    "help" to copy.get("service.mine.support")
)[page] ?: copy.get("shell.tab.mine")

/**
 * Lays out the profile card, the points section and the settings card inside ServicePage.
 * Navigation uses the keys "profiles", "bills", "security" and "help", which must stay in step
 * with the keys in mineTitle. Study records open as a dialog in place rather than as a page.
 */
@Composable
fun ServiceMinePage(state: ServiceUiState, vm: ServiceViewModel, onPage: (String) -> Unit, onRecharge: () -> Unit) {
    val copy = LocalUiCopy.current
    // Held with remember rather than rememberSaveable, so an open records dialog closes after a
    // configuration change.
    var showStudyRecords by remember { mutableStateOf(false) }
    val profile = state.currentProfile
    ServicePage {
        Card(onClick = { onPage("profiles") }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(colorResource(R.color.service_profile_background), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first character of the profile name, so "Lin" shows
                    // "L". A null profile or an empty name gives null from firstOrNull, and the
                    // copy mark is shown instead.
                    Text(
                        profile?.name?.firstOrNull()?.toString() ?: copy.get("service.mine.profileMark"),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(profile?.name ?: copy.get("service.account.currentProfile"), style = MaterialTheme.typography.titleMedium)
                    Text(
                        learningGradeSummary(copy, profile),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Text(copy.get("service.mine.points"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        // The recharge callback is passed only when products exist, which hides the top-up button
        // when nothing can be bought. Management counts as true only when it is non-null and
        // valid() returns true, and it picks the wording of the bills link.
        ServiceWalletCard(
            state.wallet,
            if (state.products.isNotEmpty()) onRecharge else null,
            { onPage("bills") },
            state.management?.valid() == true,
        )
        Text(copy.get("service.mine.settings"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            MineRow("◷", copy.get("service.mine.reviewRecords")) { showStudyRecords = true }
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceContainer)
            MineRow("⚙", copy.get("service.mine.security")) { onPage("security") }
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceContainer)
            MineRow("?", copy.get("service.mine.support")) { onPage("help") }
        }
    }
    // The dialog sits outside ServicePage, so it overlays the whole page. A session without a
    // profile id passes an empty string.
    if (showStudyRecords) {
        StudyRecordsDialog(vm.api, state.session?.profileId.orEmpty()) { showStudyRecords = false }
    }
}

/**
 * A tappable settings row with an icon bubble, a label and an optional second line. A blank value,
 * which is the default and what every caller here uses, leaves the second line out.
 */
@Composable
private fun MineRow(icon: String, label: String, value: String = "", onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(32.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(icon, color = MaterialTheme.colorScheme.primary) }
            Column(Modifier.weight(1f)) {
                Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                if (value.isNotBlank()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shows the available points in whole units, with an optional bills link and an optional top-up
 * button: each control is drawn only when its callback is non-null. A null wallet shows an
 * "unavailable" message, and the balance dialog can only be opened when a wallet exists.
 */
@Composable
fun ServiceWalletCard(wallet: Wallet?, onRecharge: (() -> Unit)? = null, onBills: (() -> Unit)? = null, management: Boolean = false) {
    val copy = LocalUiCopy.current
    var showBalanceInfo by remember { mutableStateOf(false) }
    // True when any of the five balance fields carries a remainder that WholePoints counts as
    // legacy. It is false for a null wallet. It switches the label of the info button and the
    // dialog title, and it adds the extra legacy description to the dialog.
    val hasLegacyBalance = wallet != null && listOf(
        wallet.available,
        wallet.paid,
        wallet.gift,
        wallet.reserved,
        wallet.frozen,
    ).any(WholePoints::hasLegacyRemainder)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colorResource(R.color.service_notice_background))) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(copy.get("service.wallet.available"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // Under management the link reads as a bill link, and otherwise as a usage link,
                // while the same onBills callback runs in both cases.
                if (onBills != null) TextButton(onBills) { Text(copy.get(if (management) "service.wallet.billLink" else "service.wallet.usageLink")) }
            }
            if (wallet == null) ServiceEmpty(copy.get("service.wallet.unavailable")) else {
                Text(copy.format("service.wallet.points", "points" to WholePoints.available(wallet.available)), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineLarge)
                // When the reserved amount itself has a legacy remainder, a fixed message replaces
                // the number. A rounded whole-point figure would hide that remainder.
                Text(
                    if (WholePoints.hasLegacyRemainder(wallet.reserved)) {
                        copy.get("service.wallet.reservedLegacy")
                    } else {
                        copy.format("service.wallet.reserved", "points" to WholePoints.available(wallet.reserved))
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Zero padding keeps this link-style button flush with the text above it.
                TextButton(
                    onClick = { showBalanceInfo = true },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        copy.get(if (hasLegacyBalance) "service.wallet.legacyBalance" else "service.wallet.balance"),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (onRecharge != null) Button(onClick = onRecharge, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.money.topup")) }
        }
    }
    // Also checks the wallet, because the dialog reads its fields. If the wallet becomes null
    // while the flag is set, the dialog hides but the flag stays true until dismissed.
    if (showBalanceInfo && wallet != null) {
        AlertDialog(
            onDismissRequest = { showBalanceInfo = false },
            title = {
                Text(copy.get(if (hasLegacyBalance) "service.wallet.legacyBalance" else "service.wallet.balance"))
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The dialog lists exact micro-point values for every field, unlike the
                    // rounded figures on the card.
                    Text(copy.format("service.wallet.availableDetail", "points" to MicroPoints.format(wallet.available)))
                    Text(copy.format("service.wallet.paidGift", "paid" to MicroPoints.format(wallet.paid), "gift" to MicroPoints.format(wallet.gift)))
                    Text(copy.format("service.wallet.reservedFrozen", "reserved" to MicroPoints.format(wallet.reserved), "frozen" to MicroPoints.format(wallet.frozen)))
                    if (hasLegacyBalance) {
                        Text(
                            copy.get("service.wallet.legacyDescription"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showBalanceInfo = false }) { Text(copy.get("service.common.close")) } },
        )
    }
}

/**
 * Lists bills, showing a whole-point charge for bills using the standard quantum and a generic
 * legacy label with a details button for all others. Tapping details stores that bill and opens a
 * dialog with its exact amounts and id.
 */
@Composable
fun ServiceBillList(bills: List<Bill>) {
    val copy = LocalUiCopy.current
    var detailBill by remember { mutableStateOf<Bill?>(null) }
    ServiceCard(copy.get("service.bill.recent")) {
        // The empty message is drawn in addition to the loop, which simply renders nothing for an
        // empty list. Each bill, including the first, gets a divider above it.
        if (bills.isEmpty()) ServiceEmpty(copy.get("service.bill.empty"))
        bills.forEach { bill ->
            HorizontalDivider()
            // The quantum is compared as an exact string, so only "10000" takes the whole-point
            // branch. A value such as "10000.0" would take the legacy branch.
            if (bill.roundingQuantum == "10000") {
                Text(copy.format("service.bill.debit", "points" to WholePoints.charge(bill.amount, bill.roundingQuantum)), style = MaterialTheme.typography.titleMedium)
                // The reversal line appears unless the reversed amount is exactly the string "0".
                // A value such as "0.0" would still show the line.
                if (bill.reversed != "0") Text(copy.format("service.bill.reversed", "points" to WholePoints.charge(bill.reversed, bill.roundingQuantum)), style = MaterialTheme.typography.bodySmall)
            } else {
                Text(copy.get("service.bill.legacyLabel"), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { detailBill = bill }) { Text(copy.get("service.bill.legacyDetails")) }
            }
            // The creation time is shown as the raw string, with no parsing or formatting.
            Text(bill.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
    // The dialog shows the Bill object captured at tap time, so a refreshed list does not change
    // what is displayed. Setting detailBill back to null closes the dialog.
    detailBill?.let { bill ->
        AlertDialog(
            onDismissRequest = { detailBill = null },
            title = { Text(copy.get("service.bill.legacyTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(copy.format("service.bill.original", "points" to MicroPoints.format(bill.amount)))
                    Text(copy.format("service.bill.reversed", "points" to MicroPoints.format(bill.reversed)))
                    Text(
                        copy.get("service.bill.legacyDescription"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The bill id is shown in small text below the explanation.
                    Text(bill.id, style = MaterialTheme.typography.labelSmall)
                }
            },
            confirmButton = { TextButton(onClick = { detailBill = null }) { Text(copy.get("service.common.close")) } },
        )
    }
}
