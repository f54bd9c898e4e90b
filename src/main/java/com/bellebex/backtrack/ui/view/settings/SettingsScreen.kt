/*
 * Builds the settings screen in Compose as a single column of tappable rows, each forwarding its
 * tap to a callback the caller supplies, so navigation is handled outside this file. Which rows
 * appear depends on the token LiveData observed from the MainViewModel: the account rows and the
 * sign-in or sign-out choice follow whether a token is present. Both row helpers draw their
 * content and then a divider, so every row ends with the same inset line. The screen keeps no
 * state of its own beyond that observed token.
 */
package com.bellebex.backtrack.ui.view.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellebex.backtrack.R
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.theme.WhiteTheme
import com.bellebex.backtrack.ui.view.main.MainViewModel

@Composable
fun SettingsScreen(
    mainViewModel: MainViewModel,
    backtrackLengthMin: Int,
    onCloseButtonClicked: () -> Unit,
    onBacktrackLengthClicked: () -> Unit,
    onProfileClicked: () -> Unit,
    onContactPreferencesClicked: () -> Unit,
    onConnectToCrmClicked: () -> Unit,
    onGiveFeedBackClicked: () -> Unit,
    onVisitHelpCenterClicked: () -> Unit,
    onSignInClicked: () -> Unit,
    onSignOutClicked: () -> Unit
) {
    // observeAsState recomposes the screen whenever the token changes, and a null value is treated
    // as signed out in both checks below.
    val authToken = mainViewModel.token.observeAsState().value

    WhiteTheme {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // close button
            Image(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = "Close",
                modifier = Modifier
                    .padding(16.dp)
                    .clickable(
                        onClick = { onCloseButtonClicked() }
                    ),
                colorFilter = ColorFilter.tint(Color.Black),
            )

            // header text
            Text(
                text = "Settings",
                modifier = Modifier.padding(start = 16.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = lexendDecaFamily,
                textAlign = TextAlign.Center
            )

            // The 32dp top padding separates the header from the first row. Every other divider
            // uses the default of zero.
            SettingsDivider(32.dp)

            // settings for setting backtrack length
            SettingsBacktrackLengthOption(
                backtrackLengthMin,
                "Backtrack Length",
                onClickAction = { onBacktrackLengthClicked() })

            // other options like profile, contact preferences and connect to crm
            if (authToken != null) {
                // These three rows are composed only while a token is present, so they disappear
                // as soon as the observed token becomes null.
                SettingsOption(
                    "Profile",
                    onClickAction = { onProfileClicked() })
                SettingsOption(
                    "Contact Preferences",
                    onClickAction = { onContactPreferencesClicked() })
                SettingsOption(
                    "Connect to a CRM",
                    onClickAction = { onConnectToCrmClicked() })
            }

            // other options like give feedback, help center and sign in / sign out
            SettingsOption(
                "Give Feedback",
                onClickAction = { onGiveFeedBackClicked() })
            SettingsOption(
                "Visit Help Center",
                onClickAction = { onVisitHelpCenterClicked() })
            // Exactly one of Sign Out or Sign In is composed, chosen by the same token check as
            // the account rows above.
            if (authToken != null) {
                SettingsOption(
                    "Sign Out",
                    onClickAction = { onSignOutClicked() })
            } else {
                SettingsOption(
                    "Sign In",
                    onClickAction = { onSignInClicked() })
            }
        }
    }
}

/**
 * Lays out the title on the left and the length on the right, pushed apart by SpaceBetween, then
 * appends a divider. When onClickAction is null the row is still clickable and shows feedback, but
 * the tap does nothing.
 */
@Composable
fun SettingsBacktrackLengthOption(backtrackLengthMin: Int, title: String, onClickAction: (() -> Unit)? = null) {
    // clickable comes before padding in the chain, so the touch target and ripple cover the padded
    // area as well as the text.
    Row(modifier = Modifier
        .clickable { onClickAction?.invoke() }
        .fillMaxWidth()
        .padding(start = 32.dp, top = 16.dp, end = 32.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = lexendDecaFamily,
            textAlign = TextAlign.Center
        )
        // The minutes are shown with the seconds fixed at zero and no leading zero on the minutes,
        // so 5 renders as "5:00" and 12 renders as "12:00".
        Text(
            text = "${backtrackLengthMin}:00",
            modifier = Modifier
                .background(
                    Color.LightGray,
                    shape = RoundedCornerShape(15.dp)
                )
                .padding(start = 8.dp, end = 8.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = lexendDecaFamily,
            textAlign = TextAlign.Center
        )
    }
    SettingsDivider()
}

/**
 * A text-only row with the same click behaviour and vertical padding as the length row. Its Box
 * has no end padding because it has no right-hand content.
 */
@Composable
fun SettingsOption(title: String, onClickAction: (() -> Unit)? = null) {
    Box(modifier = Modifier
        .clickable { onClickAction?.invoke() }
        .fillMaxWidth()
        .padding(start = 32.dp, top = 16.dp, bottom = 16.dp),
        contentAlignment = Alignment.TopStart) {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = lexendDecaFamily,
            textAlign = TextAlign.Center
        )
    }
    SettingsDivider()
}

/**
 * Insets the line by 32dp on each side so it lines up with the row text. topPadding only adds
 * space above the line.
 */
@Composable
fun SettingsDivider(topPadding: Dp = 0.dp) {
    HorizontalDivider(
        modifier = Modifier.padding(start = 32.dp, top = topPadding, end = 32.dp),
        thickness = 0.5.dp,
        color = Color.LightGray
    )
}
