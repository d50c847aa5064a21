/*
 * Defines version 1 of the relational mapping for pride states, with one entity stored in the
 * pride_states table and a named migration changelog resource. Each row holds the issuer key hash,
 * issuer reference bytes, owner key hash and quantity.
 */
package com.dormeno.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

object PrideSchemaV1 : MappedSchema(PrideSchema.javaClass, version = 1, mappedTypes = listOf(PersistentPrideState::class.java)) {
    override val migrationResource = "pride.changelog-master"

    @Entity
    @Table(name="pride_states")
    class PersistentPrideState(
            @Column(name="issuance_party_hash")
            var issuancePartyHash: String,
            @Column(name="issuance_ref")
            var issuanceRef: ByteArray, //opaque bytes
            @Column(name="owner_hash")
            var ownerHash: String,
            @Column(name="value")
            var amount: Long
    ) : PersistentState() {
        /**
         * No-argument constructor with empty and zero values, which JPA needs to instantiate the
         * entity when it loads rows.
         */
        constructor():this("", byteArrayOf(), "", 0)
    }
}
