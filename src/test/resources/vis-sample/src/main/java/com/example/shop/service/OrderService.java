/*
 * Declares order creation from a ProcessContent carrying the request values.
 */
package com.example.shop.service;

import com.lorrorix.process.domain.ProcessContent;

public interface OrderService {

    Object createOrder(ProcessContent content) throws Exception;
}
