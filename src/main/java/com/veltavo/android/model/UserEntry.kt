/*
 * Pairs a numeric id with a User; both are read-only.
 */
package com.veltavo.android.model

class UserEntry(val id: Long, val user: User)
