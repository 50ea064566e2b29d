/*
 * Each request is a plain class, so two instances never compare equal; Logout, ServerInfo, AuthTV
 * and RefreshDomains carry the data their handler needs.
 */
package com.pelrafen.an4.ui.main

/** What the profile's buttons, menus and dialogs ask for (ProfileView handles them). */
sealed class AccountAction {
    class Logout(val server: MainState.ListItem) : AccountAction()
    class DialogAccounts : AccountAction()
    class DialogDomains : AccountAction()
    class Login : AccountAction()
    class Settings : AccountAction()
    class ServerInfo(val serverId: Long) : AccountAction()
    class AuthTV(val url: String) : AccountAction()
    class RefreshDomains(val isOpenLogin: Boolean) : AccountAction()
}
