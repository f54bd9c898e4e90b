/*
 * Pairs a recording's id with the exception its upload failed with.
 */
package com.bellebex.backtrack.recordinguploader.service

data class UploadError(val recordingId: String, val error: Exception)
