/*
 * Adds fingerprint unlocking to the unlock screen. When the launching intent's
 * enable_fingerprint_on_unlock extra is true, each onResume generates an AES key in the Android
 * key store, puts a cipher into encrypt mode with it, and hands the cipher to FingerprintHelper;
 * tapping the fingerprint icon restarts the same flow. A successful match returns RESULT_OK with
 * the launching intent and finishes the activity, while other callbacks only show toasts. The
 * keyStore, cipher and fingerprintHelper fields carry state between these steps, and onDestroy
 * cancels the active helper.
 */
package pelmelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import fingerprint.DeviceSupport;
import fingerprint.FingerprintHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThreadHelper;
import org.test.flashtest.util.Toasts;

public class UnlockActivityApi23 extends UnlockActivity {
  private ImageView fingerIcon;
  private boolean fingerprintEnabled = false;
  private KeyStore keyStore;

  private Cipher cipher;
  private FingerprintHelper fingerprintHelper;

  /**
   * createKey must run first because it assigns keyStore, which initCipher reads. Any exception
   * thrown here, including the RuntimeExceptions from createKey and initCipher, is only logged,
   * and the attempt ends without telling the user.
   */
  private void startFingerprintAuth() {
    // On devices DeviceSupport rejects, this returns at once, so onResume does nothing there.
    if (!DeviceSupport.isSupported(this)) return;

    try {
      createKey();

      if (initCipher()) {

        FingerprintManagerCompat.CryptoObject cryptoObject =
            new FingerprintManagerCompat.CryptoObject(cipher);
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        FingerprintHelper fingerprintManagerHelper =
            new FingerprintHelper(
                this,
                new FingerprintHelper.AuthCallback() {

                  @Override
                  public void onAuthenticationMessage(String errString) {
                    // Skips empty messages and any callback that arrives while the activity is
                    // finishing.
                    if (!isFinishing() && StringUtils.isNotEmpty(errString)) {
                      Toasts.showToastDuration(UnlockActivityApi23.this, errString, Toast.LENGTH_SHORT);
                    }
                  }

                  @Override
                  public void onAuthenticationSucceeded() {
                    if (!isFinishing()) {
                      Toasts.showResToastDuration(
                          UnlockActivityApi23.this,
                          R.string.fingerprint_authentication_success,
                          Toast.LENGTH_SHORT);
                      // activity finish
                      Intent intent = getIntent();
                      // Sends back the intent that started the activity as the result data.
                      setResult(RESULT_OK, intent);
                      finish();
                    }
                  }

                  @Override
                  public void onAuthenticationFailed() {
                    if (!isFinishing()) {
                      Toasts.showResToastDuration(
                          UnlockActivityApi23.this,
                          R.string.fingerprint_authentication_failed_message,
                          Toast.LENGTH_SHORT);
                    }
                  }
                });
        // A new authentication replaces the running one, which is cancelled first.
        if (fingerprintHelper != null) {
          fingerprintHelper.cancel();
        }
        fingerprintHelper = fingerprintManagerHelper;
        fingerprintManagerHelper.authenticate(fingerprintManager, cryptoObject);
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Gives a short vibration and restarts authentication at once; nothing here waits.
   */
  private void retryFingerprintAfterDelay() {
    SystemUtils.vibrate(10L);
    startFingerprintAuth();
  }

  private void onFingerprintIconClick(View v) {
    // The retry runs on the main thread so the cipher and keyStore fields are only touched there.
    retryFingerprintAfterDelay();
  }

  /**
   * Builds an AES/CBC/PKCS7 cipher and puts it into ENCRYPT_MODE with the key stored under alias
   * zipper7, calling init through reflection. Every failure is rethrown as a RuntimeException, so
   * the method either returns true or throws, and the catch in startFingerprintAuth absorbs the
   * error.
   */
  public boolean initCipher() {
    try {
      cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException("Failed to get Cipher", e);
    }

    try {
      // Loading with null parameters opens the Android key store; this must happen before getKey.
      keyStore.load(null);
      // The alias must match the one used in createKey.
      SecretKey key = (SecretKey) keyStore.getKey("zipper7", null);
      Method methodInitCipher;

      methodInitCipher = cipher.getClass().getDeclaredMethod("init", Integer.TYPE, Key.class);
      methodInitCipher.setAccessible(true);

      methodInitCipher.invoke(cipher, Cipher.ENCRYPT_MODE, key);
      return true;
    } catch (KeyStoreException
        | CertificateException
        | UnrecoverableKeyException
        | IOException
        | NoSuchAlgorithmException e) {
      throw new RuntimeException("Failed to init Cipher", e);
    } catch (Exception e) {
      throw new RuntimeException("Failed to init Cipher", e);
    }
  }

  /**
   * Generates a new AES key under alias zipper7 on every call. The key allows encryption and
   * decryption with CBC and PKCS7 padding only.
   */
  protected void createKey() {
    // 지문으로 인증을 받았을 때 사용할 키 생성
    // AndroidKeyStore라는 안드로이드 키 저장소를 사용
    KeyGenerator keyGenerator;
    // If getInstance fails, the error is only logged and keyStore keeps its earlier value, which
    // is null on the first call.
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
    try {
      keyGenerator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException("Failed to get KeyGenerator instance", e);
    }

    try {
      keyStore.load(null);
      // Requiring user authentication means the key is usable only after the user authenticates,
      // which is why the cipher is passed to the fingerprint check as a CryptoObject.
      keyGenerator.init(
          new KeyGenParameterSpec.Builder(
                  "zipper7", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
              .setUserAuthenticationRequired(true)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
              .build());

      keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException
        | InvalidAlgorithmParameterException
        | CertificateException
        | IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extra defaults to false, so automatic fingerprint authentication happens only when the
    // caller asks for it.
    if (getIntent() != null) {
      fingerprintEnabled =
          getIntent()
              .getBooleanExtra("enable_fingerprint_on_unlock", fingerprintEnabled);
    }
    fingerIcon = findViewById(R.id.fingerIconIv);
    // The icon's visibility depends only on device support, not on the intent extra, so a user can
    // start fingerprint authentication by tapping it even when the automatic start is off.
    if (DeviceSupport.isSupported(this)) {
      try {
        fingerIcon.setVisibility(View.VISIBLE);
        fingerIcon.setOnClickListener(
            (v) -> {
              onFingerprintIconClick(v);
            });
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The sensor stops listening once the screen is gone.
    if (fingerprintHelper != null) {
      fingerprintHelper.cancel();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back to the screen starts a new attempt, and
    // startFingerprintAuth cancels the previous helper.
    if (fingerprintEnabled) {
      startFingerprintAuth();
    }
  }
}
