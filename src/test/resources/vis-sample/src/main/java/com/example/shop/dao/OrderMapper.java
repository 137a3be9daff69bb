/*
 * Declares a count of orders for one user id.
 */
package com.example.shop.dao;

public interface OrderMapper {

    int countOrders(Long userId);
}
