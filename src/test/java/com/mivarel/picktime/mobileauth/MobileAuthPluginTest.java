/*
 * Checks the sign-in commands through HostExample.call. The only account state the credential
 * manager has here is the static device credential, and setUp clears it before each test, since a
 * static value would otherwise carry over between tests. Each failure case asserts the exact
 * reject message and code.
 */
package com.mivarel.picktime.mobileauth;

import static com.mivarel.picktime.HostExample.call;
import static com.mivarel.picktime.HostExample.googleIdCredential;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileAuthPluginTest {
  private static final String SIGN_IN = "{\"serverClientId\":\"client-1\",\"nonce\":\"n-1\"}";
  private static final String CANCELLED = "reject {\"message\":\"User cancelled sign in\",\"code\":\"cancelled\"}";
  private static final String INVALID =
      "reject {\"message\":\"Invalid Google credential response\",\"code\":\"invalid_response\"}";

  private MobileAuthPlugin plugin;

  @Before
  public void setUp() {
    plugin = new MobileAuthPlugin(Robolectric.buildActivity(Activity.class).setup().get());
    CredentialManager.setDeviceCredential(null);
  }

  @Test
  public void googleSignInResolvesTheIdToken() throws Exception {
    CredentialManager.setDeviceCredential(googleIdCredential("token-1"));
    assertEquals("resolve {\"idToken\":\"token-1\"}", call(plugin, "googleSignIn", SIGN_IN));
  }

  @Test
  public void clearCredentialStateSignsTheDeviceOut() throws Exception {
    CredentialManager.setDeviceCredential(googleIdCredential("token-1"));
    assertEquals("resolve {}", call(plugin, "clearCredentialState", "{}"));
    // Clearing took the credential off the device, so sign-in now finds none and rejects as
    // cancelled.
    assertEquals(CANCELLED, call(plugin, "googleSignIn", SIGN_IN));
  }

  @Test
  public void googleSignInRejectsEachFailureWithItsCode() throws Exception {
    assertEquals(CANCELLED, call(plugin, "googleSignIn", SIGN_IN));
    // A credential of another type and a Google one with no token both reject as invalid_response.
    CredentialManager.setDeviceCredential(new CustomCredential("com.example.OTHER", new Bundle()));
    assertEquals(INVALID, call(plugin, "googleSignIn", SIGN_IN));
    CredentialManager.setDeviceCredential(googleIdCredential(null));
    assertEquals(INVALID, call(plugin, "googleSignIn", SIGN_IN));
    CredentialManager.setDeviceCredential(googleIdCredential("token-1"));
    // An empty serverClientId fails with code failed even with a valid token on the device.
    assertEquals(
        "reject {\"message\":\"Google sign in failed\",\"code\":\"failed\"}",
        call(plugin, "googleSignIn", "{\"serverClientId\":\"\",\"nonce\":\"n-1\"}"));
  }
}
