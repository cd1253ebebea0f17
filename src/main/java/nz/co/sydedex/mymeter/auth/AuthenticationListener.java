package nz.co.sydedex.mymeter.auth;

import java.util.EventListener;

/**
 * AuthenticationListener.
 */
public interface AuthenticationListener extends EventListener {

	/**
	 * authenticationSucceeded
	 * @param AuthenticationResponse
	 */
	void authenticationSucceeded(final AuthenticationService.AuthenticationResponse response);

	/**
	 * authenticationFailed
	 * @param int
	 */
	void authenticationFailed(final int errorCode);
}
