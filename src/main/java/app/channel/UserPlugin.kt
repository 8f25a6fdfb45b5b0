/*
 * Serves a second Flutter channel for account data. It handles the active device key, a login
 * screen launch, and a user profile stored as JSON under the user key of the data preferences.
 * loadUser and saveUser convert between that JSON and a map of name and email.
 */
package app.channel

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.LogInActivity
import app.devices.DeviceStore
import app.model2.UserProfile
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UserPlugin(
    val context: Context
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.dorrotia.controlapp.data")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "saveCurrentDeviceKey" -> {
                // A null or non-string argument is passed on as null.
                DeviceStore(context).setActiveDevice(call.arguments as? String)
                result.success(null)
            }
            "goLogIn" -> {
                val intent = Intent(context, LogInActivity::class.java)
                // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes
                // the existing task so that the login screen is the only one left.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
                result.success(null)
            }
            "loadUser" -> {
                // Missing JSON and malformed JSON both give null to Flutter.
                val user = try {
                    context.getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("user", null)
                        ?.let { Gson().fromJson(it, UserProfile::class.java) }
                } catch (e: JsonSyntaxException) {
                    null
                }
                if (user == null) {
                    result.success(null)
                } else {
                    result.success(hashMapOf(
                        "name" to user.name,
                        "email" to user.email
                    ))
                }
            }
            "saveUser" -> {
                // A missing or non-string name or email is stored as null, and the new profile
                // replaces any earlier one.
                val p = call.arguments as HashMap<*, *>
                val user = UserProfile()
                user.name = p["name"] as? String
                user.email = p["email"] as? String
                context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().apply {
                    putString("user", Gson().toJson(user))
                    apply()
                }
                result.success(null)
            }
            "clearUser" -> {
                context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().apply {
                    // Removes the token and key together with the profile; apply writes them
                    // asynchronously.
                    remove("user")
                    remove("user_token")
                    remove("user_key")
                    apply()
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
