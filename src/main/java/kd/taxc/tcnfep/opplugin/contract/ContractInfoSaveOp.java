/*
 * Operation plugin for saving a contract; it registers ContractInfoValidator, so a saved contract
 * goes through the same checks as a submitted one.
 */
package kd.taxc.tcnfep.opplugin.contract;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 涉外合同保存
 **/
public class ContractInfoSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new ContractInfoValidator());
    }
}
