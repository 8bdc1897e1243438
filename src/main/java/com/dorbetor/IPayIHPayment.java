/*
 * Holds one payment request: merchant credentials, order and customer details, card fields and the
 * backend and response addresses. It is Serializable so it can travel as an intent extra, and
 * IPayIHActivity reads it only through the getters when building its form string. Fields with no
 * default stay null until set and would be sent as the text "null".
 */
package com.dorbetor;

import com.dorbetor.util.UrlHelper;
import com.dorbetor.constants.ConnectAddress;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class IPayIHPayment implements Serializable {



    /**
     * Instances written with one value of this number cannot be read back by a class with another,
     * so change it only together with an incompatible field change.
     */
    private static final long serialVersionUID = 2L;
    private String refNo;
    private String amount;
    /**
     * Defaults sent unless replaced: currency MYR, lang ISO-8859-1 and country MY.
     */
    private String currency = "MYR";
    private String prodDesc;
    private String userName;
    private String userEmail;
    private String userContact;
    private String lang = "ISO-8859-1";
    private String country = "MY";
    /**
     * Decoded once as each object is built; because this initializer runs inside the constructor,
     * the constructor has to declare UnsupportedEncodingException.
     */
    private String backendPostUrl = UrlHelper.decode (ConnectAddress.getBackendPostAddr ());
    private String responseUrl = "";
    private String actionType = "";
    private String tokenId = "";
    private String remark;
    private String merchantCode;
    private String merchantKey;
    private String ccHolderName = "";
    private String ccNo = "";
    /**
     * Card number fields here are ints, so an unset CVV, month or year is sent as 0.
     */
    private int ccCvv = 0;
    private int ccYear;
    private int ccMonth = 0;
    private String paymentId;

    /**
     * Callers must catch or declare UnsupportedEncodingException, which can come from decoding the
     * default backend address.
     */
    public IPayIHPayment() throws UnsupportedEncodingException {
    }


    public String getActionType() {
        return actionType;
    }


    public void setActionType(String actionType) {
        this.actionType = actionType;
    }


    public String getTokenId() {
        return tokenId;
    }


    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }


    public String getAmount() {
        return amount;
    }



    public void setAmount(String amount) {
        this.amount = amount;
    }



    public String getCurrency() {
        return currency;
    }


    public void setCurrency(String currency) {
        this.currency = currency;
    }


    public String getLang() {
        return lang;
    }


    public void setLang(String lang) {
        this.lang = lang;
    }


    public String getCountry() {
        return country;
    }


    public void setCountry(String country) {
        this.country = country;
    }


    public String getRefNo() {
        return refNo;
    }


    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }


    public String getProdDesc() {
        return prodDesc;
    }


    public void setProdDesc(String prodDesc) {
        this.prodDesc = prodDesc;
    }


    public String getUserName() {
        return userName;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }


    public String getUserEmail() {
        return userEmail;
    }


    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }


    public String getUserContact() {
        return userContact;
    }


    public void setUserContact(String userContact) {
        this.userContact = userContact;
    }


    public String getRemark() {
        return remark;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }


    public String getMerchantCode() {
        return merchantCode;
    }


    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }


    public String getMerchantKey() {
        return merchantKey;
    }


    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }


    /**
     * @return the backendPostUrl
     */
    public String getBackendPostURL() {
        return backendPostUrl;
    }


    /**
     * @param notificationPostUrl the backendPostUrl to set
     */
    public void setBackendPostURL(String notificationPostUrl) {
        // Replaces the decoded default; the value given is stored as is, without decoding.
        this.backendPostUrl = notificationPostUrl;
    }


    /**
     * @return the responseUrl
     */
    public String getResponseURL() {
        return responseUrl;
    }


    /**
     * @param responseUrl the ResponseUrl to set
     */
    public void setResponseURL(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public String getCCHolderName() {
        return ccHolderName;
    }

    public int getCCMonth() {
        return ccMonth;
    }

    public String getCCNo() {
        return ccNo;
    }


    public int getCCYear() {
        return ccYear;
    }


    public int getCCCVV() {
        return ccCvv;
    }

    public String getPaymentId() {
        return paymentId;
    }


    public void setCCHolderName(String ccHolderName) {
        this.ccHolderName = ccHolderName;
    }


    public void setCCMonth(int month) {
        this.ccMonth = month;
    }

    public void setCCNo(String ccNo) {
        this.ccNo = ccNo;
    }

    public void setCCYear(int year) {
        this.ccYear = year;
    }

    public void setCCCVV(int ccCvv) {
        this.ccCvv = ccCvv;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }


}
