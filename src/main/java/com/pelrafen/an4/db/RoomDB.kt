/*
 * One SQLiteOpenHelper holds four tables, reached through the inner Servers, Accounts and Settings
 * helpers, which share the helper's connections and the generic query mapper. Rows map to
 * ServerEntity and AccountEntity, while settings are text blobs keyed by server, or by server and
 * camera. A server row links to a cloud account through account_id, where -1 marks a direct login.
 * Accounts.put creates the account row, and DBTokenStorageCloud later refreshes its tokens through
 * setTokens.
 */
package com.pelrafen.an4.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.Server
import com.pelrafen.model.ServerKind
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The app's database (plain SQLite): the stored servers, the cloud accounts with their tokens and
 * the per-server and per-camera settings. name null keeps it in memory.
 */
class RoomDB(context: Context, name: String? = "an4.db") : SQLiteOpenHelper(context, name, null, 1) {
    private val servers = Servers()
    private val accounts = Accounts()
    private val settings = Settings()

    fun servers() = servers
    fun accounts() = accounts
    fun settings() = settings

    /**
     * This runs only when the database is first created. The UNIQUE (url, username) on accounts is
     * what lets Accounts.put insert-or-ignore. server_settings is keyed by server alone and
     * camera_settings by server and camera, so replace keeps one row per key.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, url TEXT NOT NULL," +
                " username TEXT NOT NULL, password TEXT NOT NULL, kind TEXT NOT NULL, version TEXT NOT NULL," +
                " time INTEGER NOT NULL, account_id INTEGER NOT NULL DEFAULT -1)"
        )
        db.execSQL(
            "CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, username TEXT NOT NULL," +
                " photo TEXT NOT NULL, login_provider TEXT NOT NULL, access_token TEXT NOT NULL," +
                " refresh_token TEXT NOT NULL, UNIQUE (url, username))"
        )
        db.execSQL("CREATE TABLE server_settings (server_id INTEGER PRIMARY KEY, data TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE camera_settings (server_id INTEGER NOT NULL, camera_id TEXT NOT NULL, data TEXT NOT NULL," +
                " PRIMARY KEY (server_id, camera_id))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * args are turned into strings, so the id 7 is bound as "7". row is called at each cursor
     * position until moveToNext fails, and use closes the cursor. A null returned by row would end
     * the sequence early, so T must not be nullable.
     */
    private fun <T> query(sql: String, vararg args: Any, row: Cursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) c.row() else null }.toList()
        }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a schema
     * mismatch fails at read time.
     */
    private fun Cursor.str(column: String) = getString(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))

    /** A stored server; url has no user or password in it. accountId is -1 for a direct connection. */
    data class ServerEntity(
        val id: Long,
        val name: String,
        val url: String,
        val username: String,
        val password: String,
        val kind: ServerKind,
        val version: String,
        val time: Long,
        val accountId: Long = -1,
    ) {
        // The url is parsed with toHttpUrlOrNull, so a stored url that doesn't parse gives a
        // Server with a null url. Any accountId other than -1 marks the server as a cloud one.
        fun toServer() = Server(id, kind, name, url.toHttpUrlOrNull(), username, password, accountId != -1L)
            .also { it.version = version }
    }

    inner class Servers {
        /**
         * valueOf throws IllegalArgumentException if the kind column holds a name that ServerKind
         * doesn't have.
         */
        private fun Cursor.server() = ServerEntity(
            long("id"), str("name"), str("url"), str("username"), str("password"),
            ServerKind.valueOf(str("kind")), str("version"), long("time"), long("account_id")
        )

        fun get(): List<ServerEntity> = query("SELECT * FROM servers ORDER BY id") { server() }

        fun get(id: Long): ServerEntity? = query("SELECT * FROM servers WHERE id = ?", id) { server() }.firstOrNull()

        /**
         * Only direct logins are returned: rows whose account_id is -1.
         */
        fun getDirects(): List<ServerEntity> = query("SELECT * FROM servers WHERE account_id = -1 ORDER BY id") { server() }

        /** Stores a login (a direct one, or a server of cloud account accountId) and gives its id. */
        fun put(server: Prefs.SERVER, accountId: Long = -1): Long = writableDatabase.insertOrThrow("servers", null, ContentValues().apply {
            // insertOrThrow throws SQLException on failure instead of returning -1. A null name,
            // user or pasw is stored as an empty string because the columns are NOT NULL, and
            // license goes into the version column.
            put("account_id", accountId)
            put("name", server.name.orEmpty())
            put("url", server.url)
            put("username", server.user.orEmpty())
            put("password", server.pasw.orEmpty())
            put("kind", server.kind.name)
            put("version", server.license)
            put("time", server.time)
        })

        /**
         * Only the name and the credentials can change here; url, kind, version, time and the
         * account link stay as stored. An unknown id updates nothing.
         */
        fun update(id: Long, name: String, username: String, password: String) {
            writableDatabase.update("servers", ContentValues().apply {
                put("name", name); put("username", username); put("password", password)
            }, "id = ?", arrayOf(id.toString()))
        }

        fun delete(id: Long) = writableDatabase.delete("servers", "id = ?", arrayOf(id.toString()))
    }

    /** A cloud account and its tokens (every field has a default, so Gson keeps them for absent keys). */
    data class AccountEntity(
        val id: Long = 0,
        val url: String = "",
        val username: String = "",
        val photo: String = "",
        val loginProvider: String = "",
        val accessToken: String = "",
        val refreshToken: String = "",
    )

    inner class Accounts {
        fun get(id: Long): AccountEntity? = query("SELECT * FROM accounts WHERE id = ?", id) {
            AccountEntity(long("id"), str("url"), str("username"), str("photo"), str("login_provider"),
                str("access_token"), str("refresh_token"))
        }.firstOrNull()

        /**
         * The account of this user on this cloud, created without tokens when new; in one transaction, so that a failed
         * login's [deleteIfNoToken] on another thread can't remove it between the insert and the read.
         */
        fun put(url: String, username: String): Long {
            writableDatabase.beginTransaction()
            try {
                // CONFLICT_IGNORE leaves an existing row and its tokens untouched, so a known url
                // and username give back the old id.
                writableDatabase.insertWithOnConflict("accounts", null, ContentValues().apply {
                    put("url", url); put("username", username); put("photo", ""); put("login_provider", "")
                    put("access_token", ""); put("refresh_token", "")
                }, SQLiteDatabase.CONFLICT_IGNORE)
                // first() can't find an empty result, because the insert above ran in the same
                // transaction. The transaction is marked successful only after the id is read, so
                // if anything throws, endTransaction rolls the insert back.
                return query("SELECT id FROM accounts WHERE url = ? AND username = ?", url, username) { long("id") }.first()
                    .also { writableDatabase.setTransactionSuccessful() }
            } finally {
                writableDatabase.endTransaction()
            }
        }

        /** Stores a successful login's tokens on the account and gives its id. */
        fun put(url: String, username: String, photo: String, provider: String, accessToken: String, refreshToken: String): Long =
            put(url, username).also { id ->
                writableDatabase.update("accounts", ContentValues().apply {
                    // This overwrites photo and provider as well as both tokens, so a new login on
                    // an existing account replaces all four.
                    put("photo", photo); put("login_provider", provider)
                    put("access_token", accessToken); put("refresh_token", refreshToken)
                }, "id = ?", arrayOf(id.toString()))
            }

        /**
         * This goes through the url and username path, so account.id is ignored, and the row is
         * found or created by those two fields.
         */
        fun put(account: AccountEntity): Long = with(account) {
            put(url, username, photo, loginProvider, accessToken, refreshToken)
        }

        /**
         * DBTokenStorageCloud.save comes here. An id with no row updates nothing.
         */
        fun setTokens(id: Long, accessToken: String, refreshToken: String) {
            writableDatabase.update("accounts", ContentValues().apply {
                put("access_token", accessToken); put("refresh_token", refreshToken)
            }, "id = ?", arrayOf(id.toString()))
        }

        /** Drops an account that a failed login left without tokens. */
        fun deleteIfNoToken(url: String, username: String) {
            // Only a row with an empty access_token matches, so an account still holding tokens
            // from an earlier login survives a failed one.
            writableDatabase.delete("accounts", "url = ? AND username = ? AND access_token = ''", arrayOf(url, username))
        }
    }

    /** Settings stored as text (Features keeps JSON here): a server's own and each camera's. */
    inner class Settings {
        /**
         * Returns null when the server has no saved settings.
         */
        fun get(serverId: Long): String? =
            query("SELECT data FROM server_settings WHERE server_id = ?", serverId) { str("data") }.firstOrNull()

        fun put(serverId: Long, data: String) = replace("server_settings", ContentValues().apply {
            put("server_id", serverId); put("data", data)
        })

        fun get(serverId: Long, cameraId: String): String? =
            query("SELECT data FROM camera_settings WHERE server_id = ? AND camera_id = ?", serverId, cameraId) { str("data") }
                .firstOrNull()

        fun put(serverId: Long, cameraId: String, data: String) = replace("camera_settings", ContentValues().apply {
            put("server_id", serverId); put("camera_id", cameraId); put("data", data)
        })

        /**
         * CONFLICT_REPLACE deletes any row with the same primary key and inserts the new one, so
         * both put methods act as upserts.
         */
        private fun replace(table: String, values: ContentValues) {
            writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
