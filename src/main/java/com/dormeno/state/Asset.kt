/*
 * Names a token type; CordaSerializable lets it travel in flows and transactions.
 */
package com.dormeno.state

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class Asset(
        val name: String
)
