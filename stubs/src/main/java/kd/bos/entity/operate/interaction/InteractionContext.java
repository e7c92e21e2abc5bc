// Stand-in of the host platform: what an operation hands back to its caller for a follow-up interaction.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {
    private Map<String, String> custShowParameter = new HashMap<>();

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }

    public void setCustShowParameter(Map<String, String> custShowParameter) {
        this.custShowParameter = custShowParameter;
    }

    @Override
    public String toString() {
        return "InteractionContext" + custShowParameter;
    }
}
