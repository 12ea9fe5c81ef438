/*
 * Holds one immutable snapshot of host name, OS type, CPU, memory and uptime readings.
 */
package net.sytenex.app.viewmodel

data class SysInfoData(
    val hostname: String,
    val osType: String,
    val cpuUsage: Float,
    val cpuCores: Int,
    val usedMemory: Long,
    val totalMemory: Long,
    val uptime: Long
)
