/*
 * Defines the authentication contract and its value types: a caller builds an
 * AuthenticationRequest from username, password and device id and passes it to authenticate.
 * Success is carried as an AuthenticationResponse holding a token and its expiry, which is the
 * type AuthenticationListener receives. authenticate returns nothing, so its outcome is delivered
 * elsewhere, and it may throw the checked AuthenticationException. Both value classes are
 * immutable once built.
 */
package nz.co.sydedex.mymeter.auth;

import java.util.Date;

/**
 * AuthenticationService.
 */
public interface AuthenticationService {

	/**
	 * authenticate
	 * @param AuthenticationRequest
	 * @throws AuthenticationException
	 */
	void authenticate(final AuthenticationRequest authenticationRequest) throws AuthenticationException;

	/**
	 * AuthenticationException.
	 */
	final class AuthenticationException extends Exception {

		/**
		 * Carries only a message; no cause is chained.
		 */
		public AuthenticationException(final String message) {
			super(message);
		}
	}

	/**
	 * AuthenticationResponse.
	 */
	final class AuthenticationResponse {

		private final String token;
		private final Date expiryDate;

		public AuthenticationResponse(final String token, final Date expiryDate) {
			this.token = token;
			this.expiryDate = expiryDate;
		}

		/**
		 * getToken
		 * @return String
		 */
		public final String getToken() {
			return this.token;
		}

		/**
		 * getExpiryDate
		 * @return Date
		 */
		public final Date getExpiryDate() {
			return this.expiryDate;
		}
	}

	/**
	 * AuthenticationRequest.
	 */
	final class AuthenticationRequest {

		private final String username;
		private final String password;
		private final String deviceId;
		/**
		 * Stamped with the current time when the request object is created, not when it is sent.
		 */
		private final Date requestDate = new Date();

		public AuthenticationRequest(final String username, final String password, final String deviceId) {
			this.username = username;
			this.password = password;
			this.deviceId = deviceId;
		}

		/**
		 * getUsername
		 * @return String
		 */
		public final String getUsername() {
			return this.username;
		}

		/**
		 * getPassword
		 * @return String
		 */
		public final String getPassword() {
			return this.password;
		}

		/**
		 * getDeviceId
		 * @return String
		 */
		public final String getDeviceId() {
			return this.deviceId;
		}
	}
}
