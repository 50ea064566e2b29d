/*
 * Global permission restrictions; force_username_watermarking is false when absent.
 */
package com.pelrafen.model.axxonnext.permissions

class GlobalPermissions(val restrictions: Restrictions = Restrictions()) {
    class Restrictions(val force_username_watermarking: Boolean = false)
}
