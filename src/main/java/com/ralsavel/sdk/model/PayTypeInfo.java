/*
 * The answer of /api/pay/order: the new order's number and the payment methods the server offers.
 * Each method has a pay code, a display name and an on flag.
 */
package com.ralsavel.sdk.model;

import java.util.List;

public class PayTypeInfo {
    private String order_sn;
    private List<PaycontrollBean> paycontroll;

    public PayTypeInfo() {
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public List<PaycontrollBean> getPaycontroll() {
        return paycontroll;
    }

    public void setPaycontroll(List<PaycontrollBean> paycontroll) {
        this.paycontroll = paycontroll;
    }

    /**
     * The nested class is static and has a no-argument constructor, so it can be created without
     * an outer PayTypeInfo instance.
     */
    public static class PaycontrollBean {
        private String payCode;
        private String name;
        private boolean isOn;

        public PaycontrollBean() {
        }

        public String getPayCode() {
            return payCode;
        }

        public void setPayCode(String payCode) {
            this.payCode = payCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The getter is named isIsOn so that, with setIsOn, it forms one boolean property called
         * isOn under bean naming.
         */
        public boolean isIsOn() {
            return isOn;
        }

        public void setIsOn(boolean isOn) {
            this.isOn = isOn;
        }
    }
}
