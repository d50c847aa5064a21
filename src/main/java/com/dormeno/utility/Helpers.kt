/*
 * Provides shared flow utilities for locating the issuer node by name and for choosing which input
 * states to spend. getIssuer wraps the party found by getIssuerParty with a fixed single-byte
 * reference. pickStates fails with InsufficientBalanceException before it selects anything.
 */
package com.dormeno.utility

import co.paralleluniverse.fibers.Suspendable

import com.dormeno.state.Asset

import net.corda.core.contracts.FungibleAsset
import net.corda.core.contracts.PartyAndReference
import net.corda.core.contracts.StateAndRef
import net.corda.core.flows.FlowException
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.utilities.OpaqueBytes

class Helpers {
    class InsufficientBalanceException : FlowException("Insufficient Balance Exception.")

    companion object {
        fun getIssuer(serviceHub: ServiceHub): PartyAndReference {
            return PartyAndReference(getIssuerParty(serviceHub), OpaqueBytes.of(0))
        }

        fun getIssuerParty(serviceHub: ServiceHub): Party {
            // This is an exact-name lookup, and both zero matches and several matches end in a
            // FlowException.
            return serviceHub.identityService.partiesFromName("Twig", true).singleOrNull()
                    ?: throw FlowException("Issuer not found.")

        }

        /** Returns the shortest leading run of [inputStates] whose quantities add up to at least [amount]. */
        @Suspendable
        fun <T : FungibleAsset<Asset>> pickStates(inputStates: List<StateAndRef<T>>, amount: Long): List<StateAndRef<T>> {
            var sum = 0L
            var index = 0
            // Example: with quantities [3,4,5] and an amount of 6, the total of 12 passes the
            // check, the running sums are 3 and then 7, and take(2) returns the first two states.
            val total = inputStates.map { it.state.data.amount.quantity }.sum()
            if (total < amount) {
                throw Helpers.InsufficientBalanceException()
            }
            inputStates.forEach {
                sum += it.state.data.amount.quantity
                if (sum >= amount) {
                    return inputStates.take(++index)
                }else index++
            }

            // Reached when the list is empty and the amount is zero or less; take then returns an
            // empty list.
            return inputStates.take(index + 1)
        }
    }
}
