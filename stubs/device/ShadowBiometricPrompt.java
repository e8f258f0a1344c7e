// Stand-in for the device's biometric service and the user at its prompt: a Robolectric shadow of
// the platform BiometricPrompt, listed in robolectric.properties. It keeps the pending authenticate
// call and answers it, when told to, on the executor that it was given, as a device does: success
// brings back the same CryptoObject. The prompt that it shows stays readable for a test.
package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {
  private static ShadowBiometricPrompt pending;

  @RealObject private BiometricPrompt prompt;
  private BiometricPrompt.CryptoObject crypto;
  private Executor executor;
  private BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(
      BiometricPrompt.CryptoObject crypto,
      CancellationSignal cancel,
      Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    this.crypto = crypto;
    this.executor = executor;
    this.callback = callback;
    pending = this;
  }

  /** The prompt that waits for the user's answer, or null. */
  public static BiometricPrompt shown() {
    return pending == null ? null : pending.prompt;
  }

  public static void approve() {
    ShadowBiometricPrompt answered = take();
    answered.executor.execute(() -> answered.callback.onAuthenticationSucceeded(
        new BiometricPrompt.AuthenticationResult(
            answered.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }

  public static void cancel() {
    error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
  }

  public static void error(int code) {
    ShadowBiometricPrompt answered = take();
    answered.executor.execute(() -> answered.callback.onAuthenticationError(code, "error " + code));
  }

  private static ShadowBiometricPrompt take() {
    if (pending == null) {
      throw new IllegalStateException("no prompt is shown");
    }
    ShadowBiometricPrompt answered = pending;
    pending = null;
    return answered;
  }

  /** A new device: no prompt is shown. */
  public static void reset() {
    pending = null;
  }
}
