package net.sytenex.app.viewmodel

data class RegistryValueInfo(
    val name: String,
    val data: RegistryValueData
)
