package cn.com.cyvera.baselib.runlog

/**
 * Receives the steps of one run as they are recorded (e.g. appended to its run log file).
 */
fun interface RunLogWriter {
    fun write(step: RunLogStepRecord)
}
