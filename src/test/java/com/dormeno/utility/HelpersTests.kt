/*
 * Tests pickStates over three Prides of 5, 3 and 4, each with its own StateRef index so the states
 * differ.
 */
package com.dormeno.utility

import com.dormeno.contract.PrideContract.Companion.PRIDE_CONTRACT_ID
import com.dormeno.state.PrideState
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.StateRef
import net.corda.core.contracts.TransactionState
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.OpaqueBytes
import net.corda.testing.core.TestIdentity
import org.junit.Assert.assertEquals
import org.junit.Test

class HelpersTests {
    private val twig = TestIdentity(CordaX500Name("Twig", "London", "GB")).party
    private val coins = listOf(5L, 3L, 4L).mapIndexed { i, q ->
        StateAndRef(TransactionState(PrideState(q, twig.ref(OpaqueBytes.of(0)), twig), PRIDE_CONTRACT_ID, twig),
                StateRef(SecureHash.zeroHash, i))
    }

    @Test
    fun `pickStates takes the shortest leading run that covers the amount`() {
        // 5 falls short of 7, while 5 and 3 make 8, so the first two are taken even though 3 and 4
        // sum exactly to 7.
        assertEquals(coins.take(2), Helpers.pickStates(coins, 7))
    }

    @Test(expected = Helpers.InsufficientBalanceException::class)
    fun `pickStates refuses a total below the amount`() {
        // 13 exceeds the total of 12.
        Helpers.pickStates(coins, 13)
    }
}
