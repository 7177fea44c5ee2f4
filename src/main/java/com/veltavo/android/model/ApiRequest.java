package com.veltavo.android.model;

/**
 * A hosted payment order: the order id and merchant reference, the page the card details go to
 * ("hosted_payment" link) and the order's own address for its status ("self" link).
 */
public class ApiRequest {
    private String id;
    private String merchantRefNum;
    private String paymentMethodId;
    private String checkoutUri;
    private String methodUri;

    public ApiRequest(String id, String merchantRefNum, String paymentMethodId, String checkoutUri,
                      String methodUri) {
        this.id = id;
        this.merchantRefNum = merchantRefNum;
        this.paymentMethodId = paymentMethodId;
        this.checkoutUri = checkoutUri;
        this.methodUri = methodUri;
    }

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return id;
    }

    public String getMerchantRefNum() {
        return merchantRefNum;
    }

    public String getHostedUri() {
        return checkoutUri;
    }

    public String getUrl() {
        return checkoutUri;
    }

    public String getStatusUri() {
        return methodUri;
    }
}
