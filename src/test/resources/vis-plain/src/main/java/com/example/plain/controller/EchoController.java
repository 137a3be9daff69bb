/*
 * Serves GET /echo: puts the text request parameter into a new ProcessContent under key "text" and
 * returns what EchoService.echo gives back.
 */
package com.example.plain.controller;

import com.example.plain.service.EchoService;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EchoController {

    @Autowired
    private EchoService echoService;

    /** 无分支、无组件的入口 */
    @GetMapping("/echo")
    public Object echo(String text) throws Exception {
        ProcessContent content = new ProcessContent();
        content.put("text", text);
        return echoService.echo(content);
    }
}
