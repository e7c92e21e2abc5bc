// Stand-in of the host platform: the message center (keeps and prints the messages sent).
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;
import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Out;
import standin.Sql;
import standin.Store;

public final class MessageCenterServiceHelper {
    /** Sent messages are stored as objects of this entity (title, content, tag, receivers, sender, type, notifytype). */
    public static final String ENTITY = "wf_message";

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        DynamicObject m = new DynamicObject(new DynamicObjectType(ENTITY));
        long id = ID.genLongId();
        m.set("id", id);
        m.set("title", text(message.getMessageTitle()));
        m.set("content", text(message.getMessageContent()));
        m.set("tag", text(message.getMessageTag()));
        m.set("receivers", new ArrayList<>(message.getUserIds()));
        m.set("sender", message.getSenderId());
        m.set("type", message.getType());
        m.set("notifytype", message.getNotifyType());
        Store.put(ENTITY, m);
        // the message center tables the handlers query: t_wf_message(_l) and one unread t_wf_msgreceiver row per receiver
        Timestamp at = new Timestamp(System.currentTimeMillis());
        Sql.update("insert into t_wf_message (fid, ftype, fcontent_tag, fcontent_summary, fcreatedate) values (?, ?, ?, ?, ?)",
                new Object[] {id, message.getType(), m.get("tag"), m.get("content"), at});
        Sql.update("insert into t_wf_message_l (fpkid, fid, flocaleid, ftitle, fcontent, fcontent_tag, fcontent_summary) "
                + "values (?, ?, ?, ?, ?, ?, ?)", new Object[] {ID.genLongId(), id, RequestContext.get().getLang().toString(),
                        m.get("title"), m.get("content"), m.get("tag"), m.get("content")});
        for (Long receiver : message.getUserIds()) {
            Sql.update("insert into t_wf_msgreceiver (fid, fmessageid, freceiverid, freadstate, fcreatedate) "
                    + "values (?, ?, ?, 'unread', ?)", new Object[] {ID.genLongId(), id, receiver, at});
        }
        Out.print("message", "title=" + text(message.getMessageTitle()) + " content=" + text(message.getMessageContent())
                + " receivers=" + message.getUserIds() + (message.getMessageTag() == null ? ""
                        : " tag=" + text(message.getMessageTag())));
        return id;
    }

    /** Number of the user's open workflow tasks. */
    public static Long getTohandleTaskCountByType(String userId, String type) {
        // This stub ignores the type argument and counts every open task of the user, while the
        // host platform counts only the tasks of the given type.
        return new TaskService().getTaskCenterDataCount(userId, "toHandle", null, null, null);
    }

    static String text(ILocaleString s) {
        if (s == null) {
            return null;
        }
        String zh = s.getLocaleValue_zh_CN();
        return zh != null ? zh : s.toString();
    }
}
