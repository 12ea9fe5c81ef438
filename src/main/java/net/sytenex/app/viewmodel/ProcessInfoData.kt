package net.sytenex.app.viewmodel

/**
 * Snapshot of one process. Data-class equality compares all four fields.
 */
data class ProcessInfoData(
    val pid: Int,
    val name: String,
    val memory: Long,
    val cpuUsage: Float
)
