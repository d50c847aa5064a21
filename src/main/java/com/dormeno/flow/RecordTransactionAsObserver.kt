/*
 * Receives a transaction from a BroadcastTransaction session, checks that it carries sufficient
 * signatures, and records all visible states, including those in which this node is not a
 * participant.
 */
package com.dormeno.flow

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveTransactionFlow
import net.corda.core.node.StatesToRecord

@InitiatedBy(BroadcastTransaction::class)
class RecordTransactionAsObserver(val otherSession: FlowSession) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        val flow = ReceiveTransactionFlow(otherSession, true, StatesToRecord.ALL_VISIBLE)
        subFlow(flow)
    }

}
