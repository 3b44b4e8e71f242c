// STAND-IN: not the RSA SecurID authentication agent library (com.rsa.authagent.authapi, no public
// registry serves it). Only the members BaseServer.RSAAuthenticator calls by reflection; sessions
// accept the token given by the system property "rsa.stub.token" (default "000000") for every user.
package com.rsa.authagent.authapi;

public class AuthSessionFactory {

	public static AuthSessionFactory getInstance() {
		return new AuthSessionFactory();
	}

	public AuthSession createUserSession() {
		return new AuthSession();
	}

	public void shutdown() {
	}
}
