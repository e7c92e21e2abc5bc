// Stand-in of the host platform: base of a conversion plug-in (keeps the context the host sets; events do nothing).
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;

public abstract class AbstractConvertPlugIn implements IConvertPlugIn {
    private ConvertOpType opType;
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertRuleElement rule;

    @Override
    public ConvertOpType getOpType() {
        return opType;
    }

    @Override
    public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
        this.opType = opType;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    @Override
    public ConvertRuleElement getRule() {
        return rule;
    }

    @Override
    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    @Override
    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
