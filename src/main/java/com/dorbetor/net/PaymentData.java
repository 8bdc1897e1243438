/*
 * Mutable holder for one payment report: callers fill it through setters and PaymentPostTask reads
 * it back, turning the seven string fields and the formatted date into form fields and using url
 * and port to address the request. No setter validates or copies its argument, so nulls and the
 * caller's own Date object are stored as given.
 */
package com.dorbetor.net;

import java.util.Date;

public class PaymentData {
    private String merchantCode;
    private String username;
    private String refNo;
    private String amount;
    private String status;
    private String gateway;
    private String message;
    /**
     * Must be set before PaymentPostTask runs, which formats it with no null check.
     */
    private Date paymentDate;
    private String url;
    /**
     * Default port that PaymentPostTask gives its https scheme, applied only to URLs that name no
     * port of their own.
     */
    private int port;

    private boolean flag;

    public String getUrl() {
        return url;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getPort() {
        return port;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getFlag() {
        return flag;
    }

    public String getGateway() {
        return gateway;
    }

    public String getMessage() {
        return message;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }
}
