// Stand-in of the host platform: the context of the current request: the logged-in user of standin.Session.
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.Session;

public class RequestContext {
    /** Tenant and data centre of the run; system properties standin.tenantId / standin.accountId override them. */
    private String tenantId = System.getProperty("standin.tenantId", "standin");
    private String accountId = System.getProperty("standin.accountId", "1");
    private long userId = Session.userId;
    private String userName = Session.userName;
    private long orgId = Session.orgId;

    /** The context of the running request: the script's user. */
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** One session per run and user. */
    public String getGlobalSessionId() {
        return "session-" + tenantId + "-" + userId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
