// Stand-in of the host platform: a data centre (account) with its id, number and name.
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String accountNumber;
    private String accountName;

    public Account() {
    }

    public Account(String accountId, String accountNumber, String accountName) {
        this.accountId = accountId;
        this.accountNumber = accountNumber;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }
}
