/*
 * Moves a Pride balance from this node to a counterparty in a two-party Corda transaction. The
 * Initiator first locks enough unconsumed PrideStates from its vault, retrying with random pauses
 * when coin selection comes back empty. It then builds one transaction that pays the amount to the
 * counterparty and returns any surplus to itself. It verifies and signs that transaction, collects
 * the counterparty's signature and finalises it with the notary, then hands the result to
 * BroadcastTransaction. The Acceptor signs only when every output is a PrideState and its own
 * Pride holdings do not shrink.
 */
package com.dormeno.flow

import co.paralleluniverse.fibers.Suspendable
import com.dormeno.contract.PrideContract
import com.dormeno.state.Asset
import com.dormeno.state.PrideState
import com.dormeno.utility.Helpers
import java.time.Duration
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Command
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.requireThat
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.node.services.Vault
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.NonEmptySet
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step

object PrideTransferFlow {
    @InitiatingFlow
    @StartableByRPC
    class Initiator(val amount: Long,
                    val otherParty: Party) : FlowLogic<SignedTransaction>() {

        companion object {
            object RETRIEVE_PRIDES : Step("Retrieve Prides.")
            object GENERATING_TRANSACTION : Step("Generating transaction.")
            object VERIFYING_TRANSACTION : Step("Verifying contract constraints.")
            object SIGNING_TRANSACTION : Step("Signing transaction with our private key.")
            object GATHERING_SIGS : Step("Gathering the counterparty's signature.") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }
            object FINALISING_TRANSACTION : Step("Obtaining notary signature and recording transaction.") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }

            fun tracker() = ProgressTracker(
                    RETRIEVE_PRIDES,
                    GENERATING_TRANSACTION,
                    VERIFYING_TRANSACTION,
                    SIGNING_TRANSACTION,
                    GATHERING_SIGS,
                    FINALISING_TRANSACTION
            )
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call(): SignedTransaction {
            // Takes the first notary in the network parameters, so with several notaries the
            // choice depends on their listed order.
            val notary = serviceHub.networkParameters.notaries.first().identity
            val me = serviceHub.myInfo.legalIdentities.first()

            val MAX_RETRIES = 30
            progressTracker.currentStep = GENERATING_TRANSACTION
            val criteria =
                    QueryCriteria.VaultQueryCriteria(status = Vault.StateStatus.UNCONSUMED)

            var statesToSpend: List<StateAndRef<PrideState>> = ArrayList()
            for (retryCount in 1..MAX_RETRIES) {
                // Returns an empty list when the unlocked, unconsumed Prides cannot cover amount,
                // for instance while other flows hold some of them; any states found are locked
                // under this flow's run id.
                statesToSpend = serviceHub.vaultService.tryLockFungibleStatesForSpending(
                        runId.uuid,
                        criteria,
                        Amount(amount, Asset("Prides")),
                        PrideState::class.java
                )

                if (statesToSpend.isNotEmpty()) break

                logger.warn("Coin selection failed on attempt $retryCount")
                // The last failed attempt throws instead of sleeping, so the flow waits at most
                // MAX_RETRIES - 1 times before reporting insufficient balance.
                if (retryCount == MAX_RETRIES) {
                    throw Helpers.InsufficientBalanceException()
                }
                // Sleep random amount of time to minimise chance of collision next time around.
                val delaySeconds = (Math.random() * 10).toLong()
                FlowLogic.sleep(Duration.ofSeconds(delaySeconds))
            }

            val issuer = Helpers.getIssuer(serviceHub)
            // Reserves the selected refs under this run id so that coin selection in other flows
            // skips them while this transaction is pending.
            serviceHub.vaultService.softLockReserve(runId.uuid, NonEmptySet.copyOf(statesToSpend.map { it.ref }))
            // Inputs of 40 and 70 for an amount of 100 give change 10, which becomes a second
            // output owned by us. Exact coverage gives 0, and then no change output is added.
            val change = statesToSpend.map{it.state.data.amount.quantity}.sum() - amount
            val otherPartyOutputState = PrideState(amount, issuer, otherParty)
            // The Transfer command names both keys, so the counterparty's signature must be
            // collected before finality.
            val txCommand = Command(PrideContract.Commands.Transfer(), listOf(me.owningKey, otherParty.owningKey))
            val txBuilder = TransactionBuilder(notary)
                    .apply {
                        statesToSpend.forEach { addInputState(it) }
                        addOutputState(otherPartyOutputState, PrideContract.PRIDE_CONTRACT_ID)
                        if (change != 0L) {
                            val changeState = PrideState(change, issuer, me)
                            addOutputState(changeState, PrideContract.PRIDE_CONTRACT_ID)
                        }
                        addCommand(txCommand)
            }
            progressTracker.currentStep = VERIFYING_TRANSACTION
            txBuilder.verify(serviceHub)
            progressTracker.currentStep = SIGNING_TRANSACTION
            val partSignedTx = serviceHub.signInitialTransaction(txBuilder)
            progressTracker.currentStep = GATHERING_SIGS


            val otherPartyFlow = initiateFlow(otherParty)
            val fullySignedTx = subFlow(CollectSignaturesFlow(partSignedTx, setOf(otherPartyFlow), GATHERING_SIGS.childProgressTracker()))

            // Notarise and record the transaction in both parties' vaults.
            progressTracker.currentStep = FINALISING_TRANSACTION
            val ftx =  subFlow(FinalityFlow(fullySignedTx, FINALISING_TRANSACTION.childProgressTracker()))
            // The finalised transaction goes to BroadcastTransaction, whose initiated counterpart
            // is RecordTransactionAsObserver.
            subFlow(BroadcastTransaction(ftx))
            return ftx
        }
    }

    /**
     * Runs on the receiving node and co-signs the transfer only when the checks below pass.
     */
    @InitiatedBy(PrideTransferFlow.Initiator::class)
    class Acceptor(val otherPartyFlow: FlowSession) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            return subFlow(object : SignTransactionFlow(otherPartyFlow) {
                override fun checkTransaction(stx: SignedTransaction) = requireThat {
                    val output = stx.tx.outputs
                    output.forEach{logger.info(it.data.javaClass.toString())}
                    "This must be an Pride State transaction." using (output.map { it.data is PrideState }.reduce { acc, b -> acc && b })
                    // Compares the Prides we receive with the Prides we give up, counting only
                    // states that list us as a participant. Inputs are resolved through loadState
                    // so their amounts can be read. Receiving 100 while spending nothing passes;
                    // receiving 10 change after spending 40 fails.
                    val received = stx.tx.outputsOfType(PrideState::class.java)
                            .filter { ourIdentity in it.participants }
                    val spent = stx.tx.inputs
                            .map { serviceHub.loadState(it).data }
                            .filterIsInstance<PrideState>()
                            .filter { ourIdentity in it.participants }
                    "The transaction must have an output for us." using (received.isNotEmpty())
                    "The transaction must not reduce our Prides." using
                            (received.map { it.amount.quantity }.sum() >= spent.map { it.amount.quantity }.sum())
                }
            })
        }
    }
}
