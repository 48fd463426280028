/*
 * Shows a full-screen PIN lock built entirely in code. The screen can be unlocked in two ways: by
 * typing a PIN equal to the stored one, or, when enabled in preferences, through a biometric
 * prompt. Both paths clear AppLock.locked and finish the activity. Back presses are swallowed, so
 * the screen stays until one of those paths succeeds.
 */
package store.ra3i.vpos.ui

import android.os.Bundle
import android.text.InputFilter
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.util.AppLock
import store.ra3i.vpos.util.Prefs

class PinActivity : BaseActivity() {

	/**
	 * Converts dp to pixels using the display density and truncates toward zero. For example, 32
	 * dp at density 2.75 gives 88.
	 */
	private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val prefs = Prefs.get(this)
		val root = android.widget.LinearLayout(this).apply {
			orientation = android.widget.LinearLayout.VERTICAL
			gravity = android.view.Gravity.CENTER
			setBackgroundColor(0xFF0D1B2A.toInt())
			setPadding(32.dp(), 32.dp(), 32.dp(), 32.dp())
		}
		root.addView(android.widget.ImageView(this).apply {
			setImageResource(R.mipmap.ic_launcher)
			layoutParams = android.widget.LinearLayout.LayoutParams(72.dp(), 72.dp())
		})
		root.addView(TextView(this).apply {
			text = "V-POS"
			setTextColor(BuildConfig.ACCENT_COLOR)
			textSize = 22f
			gravity = android.view.Gravity.CENTER
			setPadding(0, 12.dp(), 0, 24.dp())
		})
		val msg = TextView(this).apply {
			text = getString(R.string.enter_pin)
			setTextColor(android.graphics.Color.WHITE)
			gravity = android.view.Gravity.CENTER
		}
		root.addView(msg)
		val input = EditText(this).apply {
			inputType = android.text.InputType.TYPE_CLASS_NUMBER or
				android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
			gravity = android.view.Gravity.CENTER
			filters = arrayOf(InputFilter.LengthFilter(6))
			setTextColor(android.graphics.Color.WHITE)
			textSize = 24f
		}
		root.addView(input, android.widget.LinearLayout.LayoutParams(200.dp(), WRAP_CONTENT))
		root.addView(Button(this).apply {
			text = getString(R.string.unlock)
			setOnClickListener {
				// The isNotBlank check means a blank stored PIN never unlocks. Without it, an
				// empty field would match an empty stored PIN.
				if (input.text.toString() == prefs.pinCode && prefs.pinCode.isNotBlank()) {
					AppLock.locked = false; finish()
				} else {
					// On a mismatch, the prompt text is replaced and the field is cleared for
					// another try.
					msg.text = getString(R.string.wrong_pin); input.setText("")
				}
			}
		}, android.widget.LinearLayout.LayoutParams(200.dp(), WRAP_CONTENT).apply { topMargin = 16.dp() })
		setResponsiveContent(root, 0xFF0D1B2A.toInt(), false)
		// The biometric prompt is shown on top of the PIN form, which stays usable if the prompt
		// is dismissed.
		if (prefs.biometricEnabled) tryBiometric()
		// The callback is enabled and does nothing, so back presses are consumed and cannot leave
		// the lock screen.
		onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {}
		})
	}

	private fun tryBiometric() {
		// Any exception while setting up or showing the prompt is dropped, which leaves PIN entry
		// as the only way in.
		try {
			val bm = BiometricManager.from(this)
			// If weak biometrics are not available or not enrolled, the method returns quietly and
			// shows no prompt.
			if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) !=
				BiometricManager.BIOMETRIC_SUCCESS) return
			val executor = ContextCompat.getMainExecutor(this)
			val prompt = BiometricPrompt(this, executor,
				object : BiometricPrompt.AuthenticationCallback() {
					// Only success is handled. Errors, failed matches and the negative button all
					// leave the PIN screen in place.
					override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
						AppLock.locked = false; finish()
					}
				})
			prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
				.setTitle("V-POS")
				.setSubtitle(getString(R.string.unlock))
				.setNegativeButtonText(getString(R.string.enter_pin))
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.build())
		} catch (_: Exception) {}
	}
}
