package com.dormeno.flow

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.transactions.SignedTransaction

/**
 * Sends the transaction to every other node of the network, but the notaries and the owners of its
 * outputs, who record it already, where RecordTransactionAsObserver records it.
 */
@InitiatingFlow
class BroadcastTransaction(val stx: SignedTransaction) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        val notaries = serviceHub.networkMapCache.notaryIdentities
        val participants = stx.tx.outputStates.flatMap { it.participants }
        serviceHub.networkMapCache.allNodes
                .map { it.legalIdentities.first() }
                .filter { it !in notaries && it !in participants && it != ourIdentity }
                .forEach { subFlow(SendTransactionFlow(initiateFlow(it), stx)) }
    }
}
