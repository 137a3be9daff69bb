/*
 * Declares the single echo operation that the controller delegates to.
 */
package com.example.plain.service;

import com.lorrorix.process.domain.ProcessContent;

public interface EchoService {

    Object echo(ProcessContent content) throws Exception;
}
