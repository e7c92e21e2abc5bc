// Stand-in of the host platform: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface TreeView {

    String getKey();

    void deleteNode(String nodeId);

    TreeState getTreeState();

    /** The focused and checked nodes of the tree. */
    class TreeState {
        private final Map<String, Object> focusNode = new HashMap<>();
        private final List<String> checkedNodeIds = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
