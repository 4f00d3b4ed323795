/*
 * Non-instantiable holder class with a private constructor and no other members.
 */
package com.jallavan.cycares.model.dao;

public final class DaoUtils {
	private DaoUtils(){}


}
