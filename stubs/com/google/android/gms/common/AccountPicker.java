/*
 * Stand-in for Google Play services' AccountPicker (sign-in, which can't be had here): it returns the intent
 * of the account chooser; the host answers it with the chosen account's name (AccountManager.KEY_ACCOUNT_NAME).
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText, String addAccountAuthTokenType,
            String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent(ACTION_CHOOSE_ACCOUNT).putExtra("allowableAccountTypes", allowableAccountTypes);
    }
}
