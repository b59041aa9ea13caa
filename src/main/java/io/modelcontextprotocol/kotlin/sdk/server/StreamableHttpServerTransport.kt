/*
 * Declares a public transport class with no members except a nested Configuration class, which is
 * also empty.
 */
package io.modelcontextprotocol.kotlin.sdk.server

public class StreamableHttpServerTransport {
    public class Configuration
}
