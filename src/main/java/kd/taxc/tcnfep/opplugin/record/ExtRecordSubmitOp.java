/*
 * Adds a submit check that each contract is tied to at most one payment record. onPreparePropertys
 * adds the contract and billno fields to the field keys the validator reads. The validator
 * compares each entity's bill number with the one that ExtRecordServiceHelper.getMapByContractId
 * maps to its contract.
 */
package kd.taxc.tcnfep.opplugin.record;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

/**
 * 提交时校验
 *
 */
public class ExtRecordSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("contract");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 提交时校验一份合同仅对应一份对外支付备案
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String operateKey = this.getOperateKey();
				// Case is ignored here, unlike the exact match used by the other record plugins.
				if ("submit".equalsIgnoreCase(operateKey)) {
					// The contract ids of all entities in the batch are looked up in one call, and
					// the map's values are the bill numbers the loop compares against.
					List<Long> contractIds = Arrays.stream(dataEntities).map(row -> row.getDataEntity().getLong("contract.id")).collect(Collectors.toList());
					Map<Long, String> contractMap = ExtRecordServiceHelper.getMapByContractId(contractIds);

					for (ExtendedDataEntity dataEntity : this.dataEntities) {
						DynamicObject data = dataEntity.getDataEntity();
						if (data != null) {
							// An entity fails only when its contract already maps to a different
							// bill number, so resubmitting the record that is already mapped
							// passes.
							if (contractMap.get(data.getLong("contract.id")) != null && !contractMap.get(data.getLong("contract.id")).equals(data.getString("billno"))) {
								// The message names the bill number that already holds the
								// contract.
								this.addFatalErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("一份合同仅支持提交一份对外支付备案，此合同已生成对外支付备案%s,请再次确认。", "ExtRecordSubmitOp_0", "taxc-tcnfep",
												new Object[0])
												,
												contractMap.get(data.getLong("contract.id"))));
							}else {
								// Storing the passing entity's bill number makes a later entity in
								// the same batch fail. With records A and B both on contract 7, A
								// is stored first, then B finds A and gets the error.
								contractMap.put(data.getLong("contract.id"),data.getString("billno"));
							}
						}
					}
				}
			}
		});

	}
}
