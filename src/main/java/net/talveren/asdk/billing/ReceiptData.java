package net.talveren.asdk.billing;

/**
 * A stored receipt: an order id with the market's signed JSON and its signature. Gson writes the
 * fields under these names.
 */
public class ReceiptData {
    private final String orderId;
    private final String json;
    private final String signature;

    /**
     * Argument order matches RECEIPT_COLUMNS: order id, JSON, signature.
     */
    public ReceiptData(String orderId, String json, String signature) {
        this.orderId = orderId;
        this.json = json;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }
}
