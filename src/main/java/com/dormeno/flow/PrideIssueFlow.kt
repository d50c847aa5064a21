/*
 * Issues new Prides: the issuing node builds a transaction with one Pride output and an Issue
 * command that it signs. It checks the transaction against the contract, then finalises it.
 */
package com.dormeno.flow

import co.paralleluniverse.fibers.Suspendable
import com.dormeno.contract.PrideContract
import com.dormeno.state.PrideState
import com.dormeno.utility.Helpers
import net.corda.core.contracts.Command
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

object PrideIssueFlow {
    /**
     * Issues amount Prides to owner. Only the issuer, the Twig node, may start it.
     */
    @StartableByRPC
    class Initiator(val amount: Long,
                    val owner: Party) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            val issuer = Helpers.getIssuer(serviceHub)
            // Checked before anything is built, so any other node fails at once with this message.
            if (issuer.party != ourIdentity) throw FlowException("Only the issuer can issue Prides.")
            val notary = serviceHub.networkParameters.notaries.first().identity
            val txBuilder = TransactionBuilder(notary)
                    .addOutputState(PrideState(amount, issuer, owner), PrideContract.PRIDE_CONTRACT_ID)
                    .addCommand(Command(PrideContract.Commands.Issue(), ourIdentity.owningKey))
            // Runs the contract rules locally, so a broken issue fails before anything is signed.
            txBuilder.verify(serviceHub)
            // The node signs with its own key, which is the key named in the command, and
            // FinalityFlow notarises and records the result.
            return subFlow(FinalityFlow(serviceHub.signInitialTransaction(txBuilder)))
        }
    }
}
