/*
 * Parses order detail JSON into Order objects, each with the buying User and the ordered Product
 * built from flat fields of the same object. parseList walks the array in order. parse reads the
 * order id from the id key. The payment token tn is optional, but the pay, refund and cancel times
 * are required, so a record lacking any of them throws JSONException.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailParser {
    
    public static ArrayList<Order> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<Order> list = new ArrayList<Order>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }

    public static Order parse(JSONObject json) throws JSONException {
        Order order = new Order();
        order.setId(json.getInt("id"));
        order.setOrderNum(json.getString("order_num"));
        order.setOrderTime(json.getLong("order_time"));
        // The amount arrives as a JSON number and is narrowed to float, so it is stored as the
        // nearest float value.
        order.setPayAmount((float) json.getDouble("pay_amount"));
        order.setPayType(json.getInt("pay_type"));
        order.setStatus(json.getInt("status"));
        order.setTn(json.optString("tn"));
        order.setPayTime(json.getLong("pay_time"));
        order.setRefundTime(json.getLong("refund_time"));
        order.setCancelTime(json.getLong("cancel_time"));
        
        User user = new User();
        user.setId(json.getInt("u_id"));
        user.setNickname(json.optString("nickname"));
        user.setMobile(json.optString("mobile"));
        order.setUser(user);
        
        Product product = new Product();
        product.setId(json.getInt("product_id"));
        product.setTitle(json.optString("product_title"));
        // optDouble yields NaN when product_deposit is absent, and the cast keeps it NaN, so a
        // missing deposit is NaN, not 0.
        product.setDeposit((float) json.optDouble("product_deposit"));
        product.setPic(json.optString("pic"));
        product.setSlogan(json.optString("product_slogon"));
        product.setAmount((float) json.getDouble("amount"));
        product.setMarketAmount((float) json.getDouble("market_amount"));
        order.setProduct(product);
        
        return order;
    }
    
}
