/*
 * Operation plugin for submitting a contract. It asks the operation to load the fields that
 * ContractInfoValidator reads, then registers that validator to run the location and payment-total
 * checks.
 */
package kd.taxc.tcnfep.opplugin.contract;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @description 合同、业务单据提交时校验
 */
public class ContractInfoSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // entryentity.fkje loads the payment amount on each entry row, which the validator adds
        // up.
        e.getFieldKeys().addAll(Arrays.asList("org","sfqbjwlw","zyhlwdd","zhzyhlwrs","contractamount","entryentity.fkje"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ContractInfoValidator());
    }
}
