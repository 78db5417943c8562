/*
 * Plain public-field order record; timestamp is untyped, and each item is a loose key-value map.
 */
package com.pelvania.ettehad.models;

import java.util.List;
import java.util.Map;

public class Order {
    public String orderId;
    public String userId;
    public double totalAmount;
    public String status;
    public Object timestamp;
    public List<Map<String, Object>> items;
}
