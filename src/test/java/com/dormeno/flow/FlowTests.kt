/*
 * Runs the issue and transfer flows on a mock network of Twig and two parties and checks vault
 * contents afterwards. Nodes run on their own threads, so each step waits for the network to fall
 * quiet before reading vaults. The transfer test also checks that Twig, though no party to the
 * transfer, records it and holds its outputs.
 */
package com.dormeno.flow

import com.dormeno.schema.PrideSchemaV1.PersistentPrideState
import com.dormeno.state.PrideState
import com.dormeno.utility.Helpers
import net.corda.core.crypto.toStringShort
import net.corda.core.flows.FlowException
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria.VaultCustomQueryCriteria
import net.corda.core.node.services.vault.builder
import net.corda.core.utilities.getOrThrow
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.MockNetworkParameters
import net.corda.testing.node.StartedMockNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class FlowTests {
    private val network = MockNetwork(listOf("com.dormeno"), MockNetworkParameters(threadPerNode = true))
    private val twig = network.createNode(CordaX500Name("Twig", "London", "GB"))
    private val a = network.createNode(CordaX500Name("PartyA", "London", "GB"))
    private val b = network.createNode(CordaX500Name("PartyB", "New York", "US"))

    @After
    fun tearDown() = network.stopNodes()

    private val StartedMockNode.party: Party get() = info.legalIdentities.first()

    /**
     * Vault reads need a database transaction, and the default query yields only unconsumed
     * states. Sorting makes the lists comparable whatever order they come in.
     */
    private fun prides(node: StartedMockNode) = node.transaction {
        node.services.vaultService.queryBy<PrideState>().states.map { it.state.data.amount.quantity }.sorted()
    }

    private fun issue(amount: Long, owner: StartedMockNode, by: StartedMockNode = twig) {
        by.startFlow(PrideIssueFlow.Initiator(amount, owner.party)).getOrThrow()
        network.waitQuiescent()
    }

    @Test
    fun `Twig issues Prides that the vault finds by the schema's columns, and no other node may issue`() {
        issue(70, a)
        assertEquals(listOf(70L), prides(a))
        val stored = a.transaction {
            val criteria = builder {
                // Matches on the schema's owner hash and amount columns, so a hit shows the state
                // was stored under those values.
                VaultCustomQueryCriteria(PersistentPrideState::ownerHash.equal(a.party.owningKey.toStringShort()))
                        .and(VaultCustomQueryCriteria(PersistentPrideState::amount.equal(70L)))
            }
            a.services.vaultService.queryBy<PrideState>(criteria).states
        }
        assertEquals(1, stored.size)
        try {
            // getOrThrow rethrows the flow's exception here; the AssertionError is not a
            // FlowException, so it escapes the catch if the issue succeeds.
            issue(10, a, by = a)
            throw AssertionError("issued by PartyA")
        } catch (e: FlowException) {
            assertEquals("Only the issuer can issue Prides.", e.message)
        }
    }

    @Test
    fun `a transfer pays the receiver, returns the change and is recorded by the observer`() {
        issue(70, a)
        issue(50, a)
        // a holds 70 and 50, so 100 goes to b and 120 minus 100 leaves 20 as change.
        val stx = a.startFlow(PrideTransferFlow.Initiator(100, b.party)).getOrThrow()
        network.waitQuiescent()
        assertEquals(listOf(100L), prides(b))
        assertEquals(listOf(20L), prides(a))
        assertNotNull(twig.services.validatedTransactions.getTransaction(stx.id))
        assertEquals(listOf(20L, 100L), prides(twig))
    }

    @Test(expected = Helpers.InsufficientBalanceException::class)
    fun `a transfer above the balance fails`() {
        issue(30, a)
        // 30 falls short of 40, and getOrThrow rethrows the flow's error to meet the expected
        // exception.
        a.startFlow(PrideTransferFlow.Initiator(40, b.party)).getOrThrow()
    }
}
