/*
 * Holds a recognized text line and its confidence; equality and hashing ignore confidence,
 * comparing text only.
 */
package com.bellebex.backtrack.textrecognition

data class DetectedText(
    val text: String,
    val confidence: Float
) {

    companion object {
        val LINKED_IN_QR_CODE_CONFIDENCE = 1f
    }

    override fun equals(other: Any?): Boolean = other is DetectedText && text == other.text

    override fun hashCode(): Int = text.hashCode()
}
