package cn.pririvo.aitutor.service

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/** The scrolling column every service page is laid out in. */
@Composable
fun ServicePage(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun ServiceCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
fun ServiceEmpty(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun LabeledField(value: String, onValueChange: (String) -> Unit, label: String, minLines: Int = 1, enabled: Boolean = true) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, minLines = minLines)
}

@Composable
fun Acknowledgement(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    Row(Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange)
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/** A labelled row of chips; options are (value, label) pairs and the chip of [value] is selected. */
@Composable
fun Choice(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (option, text) -> FilterChip(option == value, { onSelect(option) }, { Text(text) }) }
    }
}

/** The label of an order, refund or invoice state; a state without its own label reads as unknown. */
fun stateLabel(copy: UiCopy, state: String): String {
    val key = state.lowercase()
    return copy["service.order.${if (key in ORDER_STATES) key else "unknown"}"]
}

@JvmName("copyStateLabel")
fun UiCopy.stateLabel(state: String): String = stateLabel(this, state)

private val ORDER_STATES = setOf("approved", "closed", "created", "failed", "held", "open", "paid", "pending", "refunded", "rejected", "submitted")
