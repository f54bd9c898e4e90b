// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, not served by any registry): hands the
// command to the machine's `ffmpeg` (Debian's, with libmp3lame), waits for it to finish and
// hands back its exit value.
package com.arthenica.ffmpegkit

object FFmpegKit {
    /** Path of the ffmpeg binary; `ffmpeg` on PATH unless FFMPEG_PATH is set. */
    private val binary: String = System.getenv("FFMPEG_PATH") ?: "ffmpeg"

    /** Runs `ffmpeg <command split on whitespace>` synchronously, like FFmpegKit.execute. */
    @JvmStatic
    fun execute(command: String): FFmpegSession {
        val args = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val process = try {
            ProcessBuilder(listOf(binary, "-hide_banner", "-loglevel", "error", "-nostdin") + args)
                .redirectErrorStream(true)
                // Nothing reads the output, so it is discarded rather than left to fill a pipe.
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
                .start()
        } catch (e: java.io.IOException) {
            return FFmpegSession(ReturnCode(-1)) // a run that cannot start fails without throwing
        }
        return FFmpegSession(ReturnCode(process.waitFor()))
    }
}

/** One finished run. */
class FFmpegSession(val returnCode: ReturnCode)

/** ffmpeg's exit value; 0 is success. */
class ReturnCode(val value: Int) {
    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == 0
    }
}
