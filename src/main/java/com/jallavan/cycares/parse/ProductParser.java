/*
 * Converts product JSON into Product objects, with parseList passing each array element in order
 * to parse. Only id and title are required. Missing prices become NaN through optDouble, and the
 * hospital and country become nested objects only for nonzero ids.
 */
package com.jallavan.cycares.parse;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Hospital;
import com.jallavan.cycares.model.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductParser {

	public static ArrayList<Product> parseList(JSONArray jsons)
			throws JSONException {
		int length = jsons.length();
		ArrayList<Product> list = new ArrayList<Product>();
		for (int i = 0; i < length; i++) {
			list.add(parse(jsons.getJSONObject(i)));
		}
		return list;
	}

	public static Product parse(JSONObject json) throws JSONException {
		Product product = new Product();
		product.setId(json.getInt("id"));
		product.setTitle(json.getString("title"));
		product.setSlogan(json.optString("slogon"));
		product.setMarketAmount((float) json.optDouble("market_amount"));
		product.setAmount((float) json.optDouble("amount"));
		product.setDeposit((float) json.optDouble("deposit"));
		product.setIntro(json.optString("intro"));
		product.setPic(json.optString("pic"));
		String picExtra = json.optString("pic_extra");
		// pic_extra is a comma-separated string: "a.jpg,b.jpg" gives a two-element list, and a
		// trailing comma adds no empty entry because split drops trailing empty strings. An empty
		// or missing value leaves the extra pictures unset. Arrays.asList returns a fixed-size
		// list, so adding to it later throws UnsupportedOperationException.
		if (!TextUtils.isEmpty(picExtra)) {
			product.setPicExtra(Arrays.asList(picExtra.split(",")));
		}
		int hospitalId = json.optInt("hospital_id");
		if (hospitalId != 0) {
			Hospital hospital = new Hospital();
			hospital.setId(hospitalId);
			hospital.setName(json.optString("hospital_name"));
			product.setHospital(hospital);
		}
		product.setStatus(json.optInt("status"));
		product.setCreateTime(json.optLong("create_time"));
		int countryId = json.optInt("country_id");
		if (countryId != 0) {
			Country country = new Country();
			country.setId(countryId);
			country.setName(json.optString("country_name"));
			product.setCountry(country);
		}
		product.setOrderNum(json.optInt("order_num"));
		product.setFavoriteNum(json.optInt("favorite_num"));
		product.setIsFav(json.optInt("is_fav"));

		return product;
	}
}
