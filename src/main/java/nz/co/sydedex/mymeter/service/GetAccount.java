/*
 * Callback pair for fetching an account: the parsed Account on success, an integer error code on
 * failure.
 */
package nz.co.sydedex.mymeter.service;

import java.util.EventListener;

import nz.co.sydedex.mymeter.beans.Account;

/**
 * GetAccount.
 */
public interface GetAccount {

	/**
	 * GetAccountListener.
	 */
	interface GetAccountListener extends EventListener {

		void getAccountSucceeded(final Account account);

		void getAccountFailed(final int errorCode);
	}
}
