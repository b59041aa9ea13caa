/*
 * Creates a logger through KotlinLogging for code in this file.
 */
package com.renvalin.agent

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Private, so visible only within this file.
 */
private val logger = KotlinLogging.logger {}
