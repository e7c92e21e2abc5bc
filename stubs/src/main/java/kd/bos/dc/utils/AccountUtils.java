// Stand-in of the host platform: data centres; a stored "bos_account" object (number, name) describes one, else its number is its id.
package kd.bos.dc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import standin.Store;

public final class AccountUtils {
    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        DynamicObject stored = Store.entities().contains("bos_account") ? Store.get("bos_account", accountId) : null;
        if (stored != null) {
            return new Account(accountId, stored.getString("number"), stored.getString("name"));
        }
        return new Account(accountId, accountId, accountId);
    }
}
