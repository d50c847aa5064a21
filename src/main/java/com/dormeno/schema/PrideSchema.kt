package com.dormeno.schema

/** An object used to fully qualify the pride schema family name (i.e. independent of version). */
object PrideSchema
