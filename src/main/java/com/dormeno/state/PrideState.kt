/*
 * Represents a fungible holding of the "Prides" asset, tied to its issuer and owned by one party.
 * Contract code and flows reshape it through withNewOwner and withNewOwnerAndAmount. The vault
 * persists it by first asking supportedSchemas for the schema list and then calling
 * generateMappedObject to build a PrideSchemaV1 row.
 */
package com.dormeno.state

import com.dormeno.contract.PrideContract
import com.dormeno.schema.PrideSchemaV1

import java.security.PublicKey

import net.corda.core.contracts.Amount
import net.corda.core.contracts.CommandAndState
import net.corda.core.contracts.FungibleAsset
import net.corda.core.contracts.Issued
import net.corda.core.contracts.PartyAndReference
import net.corda.core.crypto.toStringShort
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

data class PrideState(override val amount: Amount<Issued<Asset>>,
                      override val owner: AbstractParty) : FungibleAsset<Asset>, QueryableState {
    /**
     * Exiting requires signatures from both the owner and the issuer.
     */
    override val exitKeys: Collection<PublicKey> = setOf(owner.owningKey, amount.token.issuer.party.owningKey)
    constructor(amount: Long, issuer: PartyAndReference, owner: AbstractParty):this (Amount(amount, Issued(issuer, Asset("Prides"))), owner)


    override val participants: List<AbstractParty> get() = listOf(owner)
    /**
     * Keeps this state's issued token and takes only the quantity from newAmount, so the token
     * inside newAmount has no effect.
     */
    override fun withNewOwnerAndAmount(newAmount: Amount<Issued<Asset>>, newOwner: AbstractParty): PrideState = copy(amount = amount.copy(newAmount.quantity), owner = newOwner)

    override fun withNewOwner(newOwner: AbstractParty): CommandAndState = CommandAndState(PrideContract.Commands.Transfer(), copy(owner = newOwner))

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        // Keys are stored as short hash strings, and any schema other than PrideSchemaV1 is
        // rejected.
        return when (schema) {
            is PrideSchemaV1 -> PrideSchemaV1.PersistentPrideState(
                    this.amount.token.issuer.party.owningKey.toStringShort(),
                    this.amount.token.issuer.reference.bytes,
                    this.owner.owningKey.toStringShort(),
                    this.amount.quantity
            )
            else -> throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    override fun supportedSchemas(): Iterable<MappedSchema> = listOf(PrideSchemaV1)
}
