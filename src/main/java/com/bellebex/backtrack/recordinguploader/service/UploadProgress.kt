/*
 * Pairs a recording's id with its upload percentage.
 */
package com.bellebex.backtrack.recordinguploader.service

data class UploadProgress(val recordingId: String, val percentage: Int)
