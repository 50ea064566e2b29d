/*
 * Stand-in for the Google sign-in service (Google Play services), which no Robolectric run has: shadows, named in
 * src/test/resources/robolectric.properties, so that in every run and test Play services count as present, the
 * sign-out before the account picker is done at once and GoogleAuthUtil hands out a token for the picked account.
 * The account picker is the host's part: a test (or a run) hands the sign-in launcher googleAccount(...) as its result.
 */
package stubs.google

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@Implements(GoogleSignInClient::class)
class ShadowGoogleSignInClient {
    @Implementation
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, account: Account, scope: String) = "stand-in token of ${account.name} for $scope"
    }
}

/** The picker's answer: the account with this Google id (the cloud stand-in's accounts name theirs) and email. */
fun googleAccount(id: String, email: String): GoogleSignInAccount =
    GoogleSignInAccount.zaa(id, null, email, email, null, null, null, 0L, id, emptySet<Scope>())
