// Stand-in of the host platform: listener that builds a mobile table's columns (createListColumns).
package kd.bos.form.mcontrol.mobtable.events;

import kd.bos.list.events.CreateListColumnsListener;

public interface IBeforeCreateMobTableColumnsListener extends CreateListColumnsListener {
}
