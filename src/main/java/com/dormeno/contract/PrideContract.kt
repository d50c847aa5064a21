/*
 * Checks each Pride transaction against one of two commands, an issue or a transfer. verify takes
 * the single command of this contract's type and gathers the Pride inputs and outputs. It then
 * applies that command's rules, and any failed rule throws and rejects the transaction.
 */
package com.dormeno.contract

import com.dormeno.state.PrideState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

/**
 * The rules of every Pride transaction: an issue spends nothing and is signed by the issuer; a
 * transfer keeps the total and is signed by the owner of every Pride spent.
 */
class PrideContract : Contract {
    companion object {
        /**
         * Must equal this class's fully qualified name, since each state names its contract by
         * that string.
         */
        const val PRIDE_CONTRACT_ID = "com.dormeno.contract.PrideContract"
    }

    interface Commands : CommandData {
        class Issue : TypeOnlyCommandData(), Commands
        class Transfer : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        // Throws unless the transaction holds exactly one command of type Commands.
        val command = tx.commands.requireSingleCommand<Commands>()
        val inputs = tx.inputsOfType<PrideState>()
        val outputs = tx.outputsOfType<PrideState>()
        // A transfer spending 70 and 50 into 100 and 20 passes the total rule, as both sides add
        // up to 120.
        when (command.value) {
            is Commands.Issue -> requireThat {
                "An issue must spend no Prides." using (inputs.isEmpty())
                "The issuer must sign." using
                        (command.signers.containsAll(outputs.map { it.amount.token.issuer.party.owningKey }))
            }
            is Commands.Transfer -> requireThat {
                "The Prides spent and created must add up to the same total." using
                        (inputs.map { it.amount.quantity }.sum() == outputs.map { it.amount.quantity }.sum())
                "The owner of every Pride spent must sign." using
                        (command.signers.containsAll(inputs.map { it.owner.owningKey }))
            }
        }
    }
}
