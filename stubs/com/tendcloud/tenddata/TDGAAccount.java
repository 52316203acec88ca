// Stand-in for the TalkingData game analytics SDK's account: what it is handed goes to
// android.util.Log.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
	static final String TAG = "TDGAAccount";

	/**
	 * Only three types here; TalkingData's enum has more, such as QQ and TYPE2.
	 */
	public enum AccountType { ANONYMOUS, REGISTERED, TYPE1 }

	public enum Gender { UNKNOW, MALE, FEMALE }

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		Log.i(TAG, "setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setAccountName(String name) {
		Log.i(TAG, accountId + " setAccountName " + name);
	}

	public void setAccountType(AccountType type) {
		Log.i(TAG, accountId + " setAccountType " + type);
	}

	public void setLevel(int level) {
		Log.i(TAG, accountId + " setLevel " + level);
	}

	public void setGender(Gender gender) {
		Log.i(TAG, accountId + " setGender " + gender);
	}
}
