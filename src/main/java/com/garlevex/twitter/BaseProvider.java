/*
 * Declares what a Twitter provider must implement: login, which may throw SocialException, posting
 * text or an image, logout and a login check. It also declares a callback interface for reporting
 * each outcome.
 */
package com.garlevex.twitter;

public abstract class BaseProvider {
	public interface TwitterCallbacks {
		public void TwitterLogedIn();
		public void TwitterLoggedInFailed(String error); 
		public void TwitterLoggedOut();
		public void TwitterLoggedOutFailed(String error);
		public void TwitterPostedSuccessfully();
		public void TwitterPostFailed(String error);		
	}

	public abstract void login() throws SocialException ;
	
	public abstract void postImage(final String path, final String status);
	
	public abstract void post(final String message);
	
	public abstract void logout();
	
	public abstract boolean isLoggedIn();
}
