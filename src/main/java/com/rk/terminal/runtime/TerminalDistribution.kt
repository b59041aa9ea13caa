package com.rk.terminal.runtime

import com.rk.settings.Preference

/**
 * The Linux distributions the embedded terminal can run. Each has its own root filesystem under
 * <dataDir>/local/<rootfsDirectoryName>, and its working mode is what sessions and the "workingMode"
 * setting use to name it.
 */
object TerminalDistribution {
    data class Spec(
        val id: String,
        val displayName: String,
        val workingMode: Int,
        val rootfsDirectoryName: String,
        val downloadUrl: String,
    )

    val alpine = Spec(
        "alpine",
        "Alpine Linux",
        0,
        "alpine",
        "https://dl-cdn.alpinelinux.org/alpine/v3.21/releases/aarch64/alpine-minirootfs-3.21.3-aarch64.tar.gz",
    )

    val ubuntu = Spec(
        "ubuntu",
        "Ubuntu",
        2,
        "ubuntu",
        "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/ubuntu-base-24.04.2-base-arm64.tar.gz",
    )

    val supported: List<Spec> = listOf(alpine, ubuntu)

    fun fromId(id: String): Spec =
        supported.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unsupported terminal distribution: $id")

    /** The distribution the "workingMode" setting names; Alpine when none is chosen. */
    fun selected(): Spec = supported.firstOrNull { it.workingMode == Preference.getInt("workingMode", alpine.workingMode) } ?: alpine
}
