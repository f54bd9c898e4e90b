/*
 * Tests the capture screen's contact field on its own, without the rest of the capture screen.
 * show() launches a bare ComponentActivity through AppRule and composes InstructionsAndContactInfo
 * into it with a fresh CaptureViewModel and camera controller, and every value the field submits
 * is appended to submitted. go() replaces the field's text and presses the keyboard action, as a
 * user would. The first test checks which inputs raise the invalid-input dialog and which are
 * submitted. The second pushes recognised texts through the view model and checks which text fills
 * the field.
 */
package com.bellebex.backtrack.capture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.LifecycleCameraController
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.permissions.AppRule
import com.bellebex.backtrack.textrecognition.DetectedText
import com.bellebex.backtrack.ui.view.capture.CaptureViewModel
import com.bellebex.backtrack.ui.view.capture.components.InstructionsAndContactInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(BacktrackTestRunner::class)
class ContactInfoTest {
    /**
     * AppRule from the permissions package with its default of granted permissions: device online,
     * ServerStandIn running, and launched activities destroyed after each test.
     */
    @get:Rule
    val rule = AppRule()

    /**
     * An empty compose rule owns no activity: content comes from setContent on the activity that
     * show() launches, and the rule finds nodes in it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every value passed to the composable's submit callback, in submission order; stays empty
     * while input is rejected.
     */
    private val submitted = mutableListOf<String>()
    /**
     * Looked up afresh on each read, so it still finds the field after recomposition; onNode fails
     * if more than one node accepts text.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    /** The contact field, composed as CaptureScreen composes it once the camera is open. */
    private fun show(): CaptureViewModel {
        // Launched through the rule so its after() step tears the activity down.
        val activity = rule.launch(ComponentActivity::class.java).get()
        val viewModel = CaptureViewModel(activity.application)
        val cameraController = LifecycleCameraController(activity)
        activity.setContent {
            // The trailing lambda is the submit callback.
            InstructionsAndContactInfo(5, viewModel, cameraController, 180.dp, null) { submitted += it }
        }
        return viewModel
    }

    private fun go(text: String) {
        // Cleared first so each call replaces the previous text instead of appending to it.
        field.performTextClearance()
        field.performTextInput(text)
        field.performImeAction()
    }

    @Test
    fun goShowsTheInvalidInputDialogOrSubmitsAValidEmailOrLinkedInUrl() {
        show()
        // The three rejected inputs are an empty field, an address whose domain has no dot, and a
        // profile-style URL on a host other than linkedin.com.
        for (invalid in listOf("", "ann@example", "https://www.example.com/in/ann")) {
            go(invalid)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Invalid input value", shadowOf(dialog).title.toString())
            // Dismissed so that, once the loop ends, the latest dialog is a closed one; the final
            // assertion relies on this.
            dialog.dismiss()
        }
        assertEquals(emptyList<String>(), submitted)

        go("  ann@example.com ")
        go("https://www.linkedin.com/in/ann")
        assertEquals(listOf("ann@example.com", "https://www.linkedin.com/in/ann"), submitted)
        // Valid input creates no dialog, so the latest dialog is still the one dismissed in the
        // loop.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun recognisedTextsKeepTheirBestConfidenceAndTheMostConfidentFillsTheField() {
        val viewModel = show()
        val ann = "ann@example.com"
        val bob = "https://www.linkedin.com/in/bob"
        // Traced: after this batch ann holds 0.4 and bob 0.6, so bob fills the field. The next two
        // batches raise ann to 0.9, leave bob at 0.6 because 0.2 is lower, then raise bob to 0.7.
        // Ann is now the most confident and fills the field, and each text stays listed once with
        // its best confidence.
        viewModel.addDetectedContactInfo(listOf(DetectedText(ann, 0.4f), DetectedText(bob, 0.6f)))
        field.assert(hasText(bob))
        viewModel.addDetectedContactInfo(listOf(DetectedText(ann, 0.9f), DetectedText(bob, 0.2f)))
        viewModel.addDetectedContactInfo(listOf(DetectedText(bob, 0.7f)))
        field.assert(hasText(ann))
        assertEquals(listOf(ann to 0.9f, bob to 0.7f), viewModel.uiState.detectedContactInfo.map { it.text to it.confidence })

        // The field now shows ann, so the only node showing bob's text is its suggestion. Clicking
        // it copies bob into the field, and the IME action then submits it.
        compose.onNodeWithText(bob).performClick()
        field.assert(hasText(bob)).performImeAction()
        assertEquals(listOf(bob), submitted)
    }
}
