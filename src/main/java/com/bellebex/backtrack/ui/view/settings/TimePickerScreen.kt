/*
 * Lets the user step a minute count between two fixed bounds and hands it back only through
 * onConfirm, while Cancel returns nothing. The count lives in saveable local state seeded from
 * initTimeValue, so it survives configuration changes. The caller sees the new value only when
 * onConfirm is invoked.
 */
package com.bellebex.backtrack.ui.view.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.ui.theme.WhiteTheme
import com.bellebex.backtrack.ui.theme.lexendDecaFamily

/**
 * Both bounds are inclusive and in minutes. The - and + buttons disable themselves at these
 * limits.
 */
private const val MIN_LENGTH_MIN = 1
private const val MAX_LENGTH_MIN = 10

/**
 * Picks the backtrack length in whole minutes, from MIN_LENGTH_MIN to MAX_LENGTH_MIN, with - and +.
 * Only Confirm hands the value back.
 */
@Composable
fun TimePickerScreen(
    initTimeValue: Int,
    onCancel: () -> Unit,
    onConfirm: (Int) -> Unit
) {
    // rememberSaveable has no key here, so a later change to initTimeValue while this screen is
    // shown does not reset the count.
    var minutes by rememberSaveable {
        // Clamps an out-of-range starting value: 0 becomes 1, 15 becomes 10 and 5 stays 5.
        mutableIntStateOf(initTimeValue.coerceIn(MIN_LENGTH_MIN, MAX_LENGTH_MIN))
    }

    WhiteTheme {
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Backtrack Length",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = lexendDecaFamily
            )
            Row(
                modifier = Modifier.padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Enabled only above the minimum, so the count cannot drop below 1. With the
                // matching guard on +, it always stays within range.
                TextButton(onClick = { minutes-- }, enabled = minutes > MIN_LENGTH_MIN) {
                    Text(text = "-", color = SpicedPumpkin, fontSize = 24.sp, fontFamily = lexendDecaFamily)
                }
                // Shows the whole minutes in clock form, so 3 reads "3:00". The seconds part is
                // always zero.
                Text(
                    text = "$minutes:00",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = lexendDecaFamily
                )
                // Enabled only below the maximum, so 10 is the highest count the user can reach.
                TextButton(onClick = { minutes++ }, enabled = minutes < MAX_LENGTH_MIN) {
                    Text(text = "+", color = SpicedPumpkin, fontSize = 24.sp, fontFamily = lexendDecaFamily)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Drops the edited count; the caller's stored value is left as it was.
                TextButton(onClick = onCancel) {
                    Text(text = "Cancel", color = SpicedPumpkin, fontFamily = lexendDecaFamily)
                }
                // Passes the current count, which the clamp and button guards keep within the
                // bounds.
                TextButton(onClick = { onConfirm(minutes) }) {
                    Text(text = "Confirm", color = SpicedPumpkin, fontFamily = lexendDecaFamily)
                }
            }
        }
    }
}
