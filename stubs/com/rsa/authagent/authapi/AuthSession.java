// STAND-IN: not the RSA SecurID authentication agent library (see AuthSessionFactory.java).
package com.rsa.authagent.authapi;

public class AuthSession {

	/**
	 * @return 0 when the token is accepted, 1 otherwise
	 */
	public int check(String sLogin, String sToken) {
		return sToken != null && sToken.equals(System.getProperty("rsa.stub.token", "000000")) ? 0 : 1;
	}

	public void close() {
	}
}
