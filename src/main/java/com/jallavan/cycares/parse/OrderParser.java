/*
 * Turns a single order JSON object into an Order with its User and Product, both read from flat
 * fields of that object. The order id comes from order_id. Order number, time, payment amount and
 * type, status, user id, product id and both product amounts are required and throw JSONException
 * when missing.
 */
package com.jallavan.cycares.parse;

import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderParser {

    public static Order parse(JSONObject json) throws JSONException {
        Order order = new Order();
        order.setId(json.getInt("order_id"));
        order.setOrderNum(json.getString("order_num"));
        order.setOrderTime(json.getLong("order_time"));
        order.setPayAmount((float) json.getDouble("pay_amount"));
        order.setPayType(json.getInt("pay_type"));
        order.setStatus(json.getInt("status"));
        
        User user = new User();
        user.setId(json.getInt("u_id"));
        user.setNickname(json.optString("nickname"));
        user.setMobile(json.optString("mobile"));
        order.setUser(user);
        
        Product product = new Product();
        product.setId(json.getInt("product_id"));
        product.setTitle(json.optString("product_title"));
        // A missing product_deposit becomes NaN through optDouble, not 0.
        product.setDeposit((float) json.optDouble("product_deposit"));
        product.setPic(json.optString("pic"));
        product.setSlogan(json.optString("product_slogon"));
        product.setAmount((float) json.getDouble("amount"));
        product.setMarketAmount((float) json.getDouble("market_amount"));
        order.setProduct(product);
        
        return order;
    }
    
}
