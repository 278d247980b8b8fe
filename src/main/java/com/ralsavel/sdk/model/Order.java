/*
 * One row of /api/pay/orders; spend is kept as a string and status as an int code.
 */
package com.ralsavel.sdk.model;

public class Order {
    public String order_sn;
    public String wares_name;
    public String spend;
    public String created_at;
    public int status;

    public Order() {
    }
}
