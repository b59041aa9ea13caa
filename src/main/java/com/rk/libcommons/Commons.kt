package com.rk.libcommons

import android.app.Application
import java.io.File

/** The application, set once at start; the terminal's settings and files belong to it. */
var application: Application? = null

/** The terminal's own folder, <dataDir>/local: the root filesystems and the colour file live there. */
fun localDir(): File = File(application!!.applicationInfo.dataDir, "local").also { it.mkdirs() }

/** <dataDir>/local/bin: the host-side scripts, shared with the terminal's processes at the same path. */
fun localBinDir(): File = File(localDir(), "bin").also { it.mkdirs() }
