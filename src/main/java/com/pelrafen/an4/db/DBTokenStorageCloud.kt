/*
 * Tokens are read from the accounts table on every access and never cached, so a save is seen by
 * the next read. A missing row gives empty strings.
 */
package com.pelrafen.an4.db

import com.pelrafen.api.cloud.TokenStorage

/** The tokens of the cloud account accountId, kept on its row (an unknown account has none). */
class DBTokenStorageCloud(private val accounts: RoomDB.Accounts, private val accountId: Long) : TokenStorage {
    override val accessToken get() = accounts.get(accountId)?.accessToken.orEmpty()
    override val refreshToken get() = accounts.get(accountId)?.refreshToken.orEmpty()

    override fun save(accessToken: String, refreshToken: String) = accounts.setTokens(accountId, accessToken, refreshToken)
}
