/*
 * Renders the permission onboarding screen: a tinted header above one row per runtime permission,
 * covering microphone, camera and, on API 33 and up, notifications. Each row is a PermissionBox.
 * It reads a granted flag from PermissionsViewModel.uiState and requests the permission through an
 * Activity result launcher when tapped or switched on. It then passes the result to a setter on
 * the view model. The switches keep no state of their own, so a row shows as granted only once
 * uiState reports it. A denied request for which the system would show no rationale also opens the
 * app settings screen.
 */
package com.bellebex.backtrack.ui.view.permissions

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellebex.backtrack.R
import com.bellebex.backtrack.ui.theme.BlackTheme
import com.bellebex.backtrack.ui.theme.FormulaCondensed
import com.bellebex.backtrack.ui.theme.lexendDecaFamily
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.ui.util.openAppSettings

@Composable
fun PermissionsScreen(viewModel: PermissionsViewModel) {
    BlackTheme {
        // Permissions is called inside this Box, so its two Columns become separate children of
        // the Box; only the list column gets the centering modifier.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black).padding(8.dp)) {
            Permissions(Modifier.align(Alignment.Center), viewModel)
        }
    }
}

@Composable
fun Permissions(modifier: Modifier, viewModel: PermissionsViewModel) {
    // The header column ignores the passed modifier; with fillMaxWidth, 40dp top padding and the
    // Box's default top-start placement, it sits along the top edge.
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HeaderImage(Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.padding(8.dp))
        HeaderText(Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.padding(16.dp))
    }

    // The list column uses the caller's modifier, so from PermissionsScreen it is centered in the
    // Box, with 16dp added above it.
    Column(
        modifier = modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AudioCapturePermissionBox(viewModel)
        HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), thickness = 0.5.dp, color = Color.White)
        CameraCapturePermissionBox(viewModel)
        // The divider sits inside the guard as well, so older devices end the list on the camera
        // row with no trailing line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), thickness = 0.5.dp, color = Color.White)
            NotificationsPermissionBox(viewModel)
        }
    }
}

@Composable
fun HeaderImage(modifier: Modifier) {
    // The 130dp width includes 16dp of padding on each side, leaving 98dp for the drawable, which
    // is tinted SpicedPumpkin.
    Image(
        painter = painterResource(R.drawable.ic_ufo),
        contentDescription = "Header",
        modifier = modifier.width(130.dp).padding(start = 16.dp, end = 16.dp),
        colorFilter = ColorFilter.tint(SpicedPumpkin),
    )
}

@Composable
fun HeaderText(modifier: Modifier) {
    Text(
        "BACKTRACK", modifier.padding(start = 16.dp, end = 16.dp), Color.White,
        fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, fontFamily = lexendDecaFamily,
    )
}

@Composable
fun AudioCapturePermissionBox(viewModel: PermissionsViewModel) {
    // Each request result, granted or not, is passed straight to the audio setter, which keeps
    // uiState in step with the system after every attempt.
    PermissionBox(
        R.drawable.ic_mic,
        "\uD83C\uDFA4",
        "TURN ON THE MIC",
        "Required to save audio history.",
        viewModel.uiState.isAudioCapturePermissionGranted,
        Manifest.permission.RECORD_AUDIO,
        onResult = {
            viewModel.setAudioCapturePermissionGranted(it)
        },
    )
}

@Composable
fun CameraCapturePermissionBox(viewModel: PermissionsViewModel) {
    PermissionBox(
        R.drawable.ic_camera,
        "\uD83D\uDCF7",
        "TURN ON THE CAMERA",
        "Required to scan QR's and cards.",
        viewModel.uiState.isCameraCapturePermissionGranted,
        Manifest.permission.CAMERA,
        onResult = {
            viewModel.setCameraCapturePermissionGranted(it)
        },
    )
}

/**
 * Manifest.permission.POST_NOTIFICATIONS only exists from API 33, so this may only be called
 * there; Permissions checks SDK_INT before calling it.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
fun NotificationsPermissionBox(viewModel: PermissionsViewModel) {
    PermissionBox(
        R.drawable.ic_notifications,
        "\uD83D\uDD14",
        "TURN ON NOTIFICATIONS",
        "Required to allow recording in the background.",
        viewModel.uiState.isNotificationsPermissionGranted,
        Manifest.permission.POST_NOTIFICATIONS,
        onResult = {
            viewModel.setNotificationsPermissionGranted(it)
        },
    )
}

/**
 * Draws one permission row: a text icon, a title and a description, plus a switch in the top-end
 * corner. The granted flag passed in decides both the switch state and whether tapping starts a
 * request. onResult is optional and receives the outcome of each request.
 */
@Composable
fun PermissionBox(
    iconId: Int,
    icon: String,
    title: String,
    description: String,
    isPermissionGranted: Boolean,
    permission: String,
    onResult: ((Boolean) -> Unit)? = null,
) {
    // The composition's context must itself be an Activity, since the rationale check and
    // openAppSettings need one; any other context makes this cast throw.
    val activity = LocalContext.current as Activity
    // The launcher is remembered across recompositions; its callback runs after the system
    // permission dialog returns.
    val permissionResultLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            val permanentlyDenied =
                !activity.shouldShowRequestPermissionRationale(permission)
            if (!isGranted && permanentlyDenied) {
                // Example: the user denies and the system would not show a rationale again, so
                // isGranted is false and permanentlyDenied is true, and settings open. After a
                // first plain denial the rationale flag is normally true, so nothing opens.
                // onResult still runs below in both cases, so the view model records false.
                activity.openAppSettings()
            }
            onResult?.invoke(isGranted)
        }
    )

    // Only an ungranted row is clickable; once granted, taps on the row do nothing.
    Box(
        modifier =
            if (isPermissionGranted) {
                Modifier.fillMaxWidth().padding(10.dp)
            } else {
                Modifier.fillMaxWidth().padding(10.dp)
                    .clickable {
                        permissionResultLauncher.launch(permission)
                    }
            },
    ) {
        Row(
            modifier = Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The icon string is drawn as 36sp text in a fixed 50dp square, so titles line up
            // across rows whatever the glyph width.
            Text(
                icon,
                Modifier.width(50.dp).height(50.dp),
                fontSize = 36.sp,
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is capped to one line at 32sp.
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 8.dp, bottom = 2.dp),
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FormulaCondensed,
                    maxLines = 1,
                )
                // The description may wrap to two lines at an 18sp line height, so it is at most
                // 36sp tall.
                Text(
                    text = description,
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = lexendDecaFamily,
                    lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
        }
        // Both switch variants are aligned to the Box's top end, overlaying the right side of the
        // Row.
        if (isPermissionGranted) {
            // With a granted permission the switch is fixed on and ignores toggles, so revoking
            // cannot happen from this screen; a check icon fills the thumb.
            Switch(
                checked = true,
                onCheckedChange = {},
                modifier = Modifier.align(Alignment.TopEnd),
                thumbContent = {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(SwitchDefaults.IconSize),
                    )
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.Black,
                    checkedTrackColor = SpicedPumpkin,
                    checkedBorderColor = SpicedPumpkin,
                    uncheckedThumbColor = SpicedPumpkin,
                    uncheckedTrackColor = Color.Black,
                    uncheckedBorderColor = SpicedPumpkin,
                )
            )
        } else {
            // checked stays false because the switch holds no state of its own. Turning it on only
            // launches the request, and it shows as on after onResult updates the view model and
            // uiState reports the permission as granted.
            Switch(
                checked = false,
                onCheckedChange = {
                    if (it) {
                        permissionResultLauncher.launch(permission)
                    }
                },
                modifier = Modifier.align(Alignment.TopEnd),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.Black,
                    checkedTrackColor = SpicedPumpkin,
                    checkedBorderColor = SpicedPumpkin,
                    uncheckedThumbColor = SpicedPumpkin,
                    uncheckedTrackColor = Color.Black,
                    uncheckedBorderColor = SpicedPumpkin,
                )
            )
        }
    }
}
