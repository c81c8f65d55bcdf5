package com.peltatro.data.service;

import com.velritro.operation.BuyLicenseOperation;
import com.velritro.operation.CertGenerateOperation;
import com.velritro.operation.CertPartOperation;
import com.velritro.operation.CertSHA1Operation;
import com.velritro.operation.DataUsageOperation;
import com.velritro.operation.FishingAttackOperation;
import com.velritro.operation.GetAutoLoginLinkOperation;
import com.velritro.operation.GetStatisticOperation;
import com.velritro.operation.LoginOperation;
import com.velritro.operation.ResendANOperation;
import com.velritro.operation.SendWarningOperation;
import com.velritro.operation.SetParentalControlOperation;
import com.velritro.operation.TrafficUsageOperation;
import com.velritro.operation.UpdateDetailsOperation;
import com.foxykeep.datadroid.service.RequestService;
import com.peltatro.operation.GetCountriesOperation;

/**
 * Service handling the requests brokered by the {@link com.peltatro.data.requestmanager.BaseRequestManager}.
 */
public class BaseService extends RequestService {

    @Override
    protected int getMaximumNumberOfThreads() {
        // At most three requests run at the same time, so any of the operations below may run
        // alongside two others.
        return 3;
    }

    @Override
    public RequestService.Operation getOperationForType(int requestType) {
        // Callers of BaseRequestManager must use these exact type codes. Types 1 and 2 both fetch
        // and store the country list. Each call builds a new operation, so no state carries over
        // between requests.
        switch (requestType) {
            case 0:
                return new LoginOperation();

            case 1:
            case 2:
                return new GetCountriesOperation();

            case 3:
                return new GetStatisticOperation();

            case 4:
                return new DataUsageOperation();

            case 5:
                return new GetAutoLoginLinkOperation();

            case 6:
                return new CertGenerateOperation();

            case 7:
                return new CertPartOperation();

            case 8:
                return new CertSHA1Operation();

            case 9:
                return new TrafficUsageOperation();

            case 10:
                return new SendWarningOperation();

            case 11:
                return new ResendANOperation();

            case 12:
                return new SetParentalControlOperation();

            case 13:
                return new BuyLicenseOperation();

            case 14:
                return new UpdateDetailsOperation();

            case 15:
                return new FishingAttackOperation();
            // Any type outside 0 to 15 gets null and no operation runs.
            default:
                return null;
        }
    }
}
