/*
 * Lombok data holder that pairs a controller method key with a service method key, plus the HTTP
 * route, parameter lists, Javadoc and class name.
 */
package com.lorrorix.visualization.parser;

import java.util.List;

import lombok.Data;

@Data
public class ControllerServiceLink {
    private String controllerMethodKey;
    private String serviceMethodKey;
    private String httpMethod;
    private String url;
    private List<String> inputParams;
    private List<String> outputParams;
    private String controllerJavadoc;
    private String controllerClassName;
}
