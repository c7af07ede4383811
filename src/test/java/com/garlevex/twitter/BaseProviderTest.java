/*
 * Implements BaseProvider in an anonymous class the way an app would, with only login failing, and
 * checks that the SocialException reaches the caller with its message intact.
 */
package com.garlevex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BaseProviderTest {

    /** An app's backend, written against the contract. */
    @Test
    public void anAppsProviderReportsLoginFailureWithSocialException() {
        BaseProvider provider = new BaseProvider() {
            @Override public void login() throws SocialException { throw new SocialException("No account"); }
            @Override public void postImage(String path, String status) {}
            @Override public void post(String message) {}
            @Override public void logout() {}
            @Override public boolean isLoggedIn() { return false; }
        };
        // assertThrows returns the thrown exception, so its message can be compared.
        assertEquals("No account", assertThrows(SocialException.class, provider::login).getMessage());
    }
}
