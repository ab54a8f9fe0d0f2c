/*
 * Stand-in for AndroidX Activity's ActivityResultContract (its AAR can't be resolved by Maven):
 * the contract Health Connect's PermissionController hands out.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
