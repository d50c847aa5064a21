/*
 * Tests each contract rule in a mock ledger by building transactions that break exactly that rule
 * and checking that verification fails with its message.
 */
package com.dormeno.contract

import com.dormeno.contract.PrideContract.Companion.PRIDE_CONTRACT_ID
import com.dormeno.state.PrideState
import net.corda.core.identity.CordaX500Name
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Test

class PrideContractTests {
    private val twig = TestIdentity(CordaX500Name("Twig", "London", "GB"))
    private val a = TestIdentity(CordaX500Name("PartyA", "London", "GB"))
    private val b = TestIdentity(CordaX500Name("PartyB", "New York", "US"))
    private val services = MockServices(listOf("com.dormeno"), twig)
    /**
     * Every state made here has Twig as issuer, so only twig's key satisfies the issue signer
     * rule.
     */
    private fun pride(amount: Long, owner: TestIdentity) = PrideState(amount, twig.ref(0), owner.party)

    @Test
    fun `a transfer keeps the total and is signed by every owner spent`() {
        services.ledger {
            transaction {
                // 70 spent against 80 created breaks the total, while both keys sign so the owner
                // rule holds.
                input(PRIDE_CONTRACT_ID, pride(70, a))
                output(PRIDE_CONTRACT_ID, pride(80, b))
                command(listOf(a.publicKey, b.publicKey), PrideContract.Commands.Transfer())
                `fails with`("The Prides spent and created must add up to the same total.")
            }
            transaction {
                // 70 and 50 make the 120 created, but a owns the 70 and does not sign.
                input(PRIDE_CONTRACT_ID, pride(70, a))
                input(PRIDE_CONTRACT_ID, pride(50, b))
                output(PRIDE_CONTRACT_ID, pride(120, b))
                command(b.publicKey, PrideContract.Commands.Transfer())
                `fails with`("The owner of every Pride spent must sign.")
            }
        }
    }

    @Test
    fun `an issue spends nothing and is signed by the issuer`() {
        services.ledger {
            transaction {
                // Twig signs, so only the rule against spent Prides fails.
                input(PRIDE_CONTRACT_ID, pride(70, a))
                output(PRIDE_CONTRACT_ID, pride(70, a))
                command(twig.publicKey, PrideContract.Commands.Issue())
                `fails with`("An issue must spend no Prides.")
            }
            transaction {
                output(PRIDE_CONTRACT_ID, pride(70, a))
                // No Pride is spent, but a signs in place of the issuer Twig.
                command(a.publicKey, PrideContract.Commands.Issue())
                `fails with`("The issuer must sign.")
            }
        }
    }
}
