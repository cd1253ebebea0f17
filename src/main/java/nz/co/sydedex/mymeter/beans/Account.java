/*
 * Models a logged-in account that Gson parses from the login response JSON, with the raw text kept
 * alongside. It tracks which one of its consumers is currently selected through each Consumer's
 * selected flag.
 */
package nz.co.sydedex.mymeter.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * Account.
 */
public class Account {

	private static final Gson gson = new GsonBuilder().create();

	private String accountId;
	private ArrayList<Consumer> consumers;
	private String json;

	/**
	 * fromLoginResponse
	 * @param String
	 */
	public static Account fromLoginResponse(final String jsonResponse) {
		final Account account = gson.fromJson(jsonResponse, Account.class);
		// Requires a non-empty consumers list; an empty list throws IndexOutOfBoundsException.
		account.consumers.get(0).setSelected(true); // Select the 1st consumer to start the App
		account.json = jsonResponse;
		return account;
	}

	/**
	 * getSelectedConsumer
	 * @return Consumer
	 */
	public final Consumer getSelectedConsumer() {
		// Returns the last consumer flagged as selected, or null when none is.
		Consumer selected = null;
		for (final Consumer consumer : this.consumers) {
			if (consumer.isSelected()) {
				selected = consumer;
			}
		}
		return selected;
	}

	/**
	 * setSelectedConsumer
	 * @param Consumer
	 */
	public final void setSelectedConsumer(final Consumer selected) {
		// Clearing every flag first leaves exactly one flag set when the selected consumer belongs
		// to this list.
		for (final Consumer consumer : this.consumers) {
			consumer.setSelected(false);
		}
		selected.setSelected(true);
	}

	/**
	 * getAccountId
	 * @return String
	 */
	public final String getAccountId() {
		return this.accountId;
	}

	/**
	 * getConsumers
	 * @return List
	 */
	public final ArrayList<Consumer> getConsumers() {
		return this.consumers;
	}

	/**
	 * getJson
	 * @return String
	 */
	public final String getJson() {
		return this.json;
	}
}
