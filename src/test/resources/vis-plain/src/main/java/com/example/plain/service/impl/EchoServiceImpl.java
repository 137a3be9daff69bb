/*
 * Implements echo by returning the given ProcessContent itself, so the response is the content the
 * controller built.
 */
package com.example.plain.service.impl;

import com.example.plain.service.EchoService;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Service;

@Service
public class EchoServiceImpl implements EchoService {

    @Override
    public Object echo(ProcessContent content) throws Exception {
        return content;
    }
}
