// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, not served by any registry): hands the
// command to the machine's `ffmpeg` (Debian's, with libmp3lame) and waits for it to finish.
package com.arthenica.ffmpegkit

import java.util.concurrent.TimeUnit

object FFmpegKit {
    /** Path of the ffmpeg binary; `ffmpeg` on PATH unless FFMPEG_PATH is set. */
    private val binary: String = System.getenv("FFMPEG_PATH") ?: "ffmpeg"

    /** Runs `ffmpeg <command split on whitespace>` synchronously, like FFmpegKit.execute. */
    @JvmStatic
    fun execute(command: String) {
        val args = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val process = try {
            ProcessBuilder(listOf(binary, "-hide_banner", "-loglevel", "error", "-nostdin") + args)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
                .start()
        } catch (e: java.io.IOException) {
            return // like FFmpegKit, a run that cannot start fails without throwing
        }
        // Drain the output before waiting so a chatty run cannot block on a full pipe.
        process.inputStream.bufferedReader().readText()
        if (!process.waitFor(10, TimeUnit.MINUTES)) process.destroyForcibly()
    }
}
