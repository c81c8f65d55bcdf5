/*
 * Maps each request type code from BaseRequestFactory to a new operation object for the DataDroid
 * RequestService, which runs the operations on its worker threads. Because every call builds a
 * fresh instance, no operation state carries over from one request to the next. The foreground and
 * background country requests both run the same GetCountriesOperation, so the network call and the
 * database writes are identical for the two codes.
 */
package com.peltatro.data.service;

import com.velritro.data.requestmanager.BaseRequestFactory;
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

    /**
     * Caps the service's worker pool at three threads, so at most three operations run at the same
     * time and any further requests wait for a free thread.
     */
    @Override
    protected int getMaximumNumberOfThreads() {
        return 3;
    }

    /**
     * Any type without a case here yields null, so each new request type added to
     * BaseRequestFactory needs a matching case in this switch.
     */
    @Override
    public RequestService.Operation getOperationForType(int requestType) {
        switch (requestType) {
            case BaseRequestFactory.REQUEST_TYPE_LOGIN:
                return new LoginOperation();

            // These two codes fall through to one operation, so they cannot be told apart once
            // they reach the service.
            case BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES:
            case BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES_IN_BACKGROUND:
                return new GetCountriesOperation();

            case BaseRequestFactory.REQUEST_TYPE_GET_STATISTIC:
                return new GetStatisticOperation();

            case BaseRequestFactory.REQUEST_TYPE_DATA_USAGE:
                return new DataUsageOperation();

            case BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK:
                return new GetAutoLoginLinkOperation();

            case BaseRequestFactory.REQUEST_TYPE_CERT_GENERATE:
                return new CertGenerateOperation();

            case BaseRequestFactory.REQUEST_TYPE_CERT_PART:
                return new CertPartOperation();

            case BaseRequestFactory.REQUEST_TYPE_CERT_SHA1:
                return new CertSHA1Operation();

            case BaseRequestFactory.REQUEST_TYPE_TRAFFIC_USAGE:
                return new TrafficUsageOperation();

            case BaseRequestFactory.REQUEST_TYPE_SEND_WARNING:
                return new SendWarningOperation();

            case BaseRequestFactory.REQUEST_TYPE_RESEND_AN:
                return new ResendANOperation();

            case BaseRequestFactory.REQUEST_TYPE_SET_PARENTAL_CONTROL:
                return new SetParentalControlOperation();

            case BaseRequestFactory.REQUEST_TYPE_BUY_LICENSE:
                return new BuyLicenseOperation();

            case BaseRequestFactory.REQUEST_TYPE_UPDATE_DETAILS:
                return new UpdateDetailsOperation();

            case BaseRequestFactory.REQUEST_TYPE_GET_FISHING_ATTACK:
                return new FishingAttackOperation();
            // Reached for any unknown code, including codes that belong to other request managers.
            default:
                return null;
        }
    }
}
