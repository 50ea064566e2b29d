/*
 * Login and password for AxxonNext authentication, as GrpcAuthenticateRequest wraps them.
 */
package com.pelrafen.model.axxonnext.auth

data class AuthenticateRequest(val login: String, val password: String)
