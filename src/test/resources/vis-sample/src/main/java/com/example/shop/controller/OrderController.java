/*
 * Maps POST /order/create: puts the userId and amount request parameters into a new ProcessContent
 * and returns the result of OrderService.createOrder.
 */
package com.example.shop.controller;

import com.example.shop.service.OrderService;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/order")
public class OrderController {

    @Autowired
    private OrderService orderService;

    /** 创建订单 */
    @PostMapping("/create")
    public Object create(Long userId, Integer amount) throws Exception {
        ProcessContent content = new ProcessContent();
        content.put("userId", userId);
        content.put("amount", amount);
        return orderService.createOrder(content);
    }
}
