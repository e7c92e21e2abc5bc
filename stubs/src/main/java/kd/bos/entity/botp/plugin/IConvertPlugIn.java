// Stand-in of the host platform: a conversion plug-in; the host fires its events while it builds target bills from source bills.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;

public interface IConvertPlugIn {
    ConvertOpType getOpType();

    void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule);

    ConvertRuleElement getRule();

    BillEntityType getSrcMainType();

    BillEntityType getTgtMainType();

    default void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    default void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    default void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    default void afterConvert(AfterConvertEventArgs e) {
    }
}
