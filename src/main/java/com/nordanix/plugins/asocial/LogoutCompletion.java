/*
 * Runnable that reports a finished logout to native code through the given Cocos2dAFacebook.
 */
package com.nordanix.plugins.asocial;

class LogoutCompletion implements Runnable
{

	final Cocos2dAFacebook facebook;
	
	LogoutCompletion(final Cocos2dAFacebook inFaceBook)
	{
		facebook = inFaceBook;
	}

	@Override
	public void run() {
		facebook.logoutCompleted();
		return;
	}
	
}
