/*
 * Exposes a GET endpoint that returns the tool list from ToolUtils as JSON objects. Any failure
 * becomes an HTTP 500 with no body.
 */
package com.lorrorix.lowcode.ai.protocol.openai.controller;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.ai.protocol.openai.model.ToolDTO;
import com.lorrorix.lowcode.ai.protocol.openai.util.ToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tool Controller
 * <p>
 * REST API for accessing available tools.
 * </p>
 */
@RestController
@RequestMapping("/api/tools")
@CrossOrigin(origins = "*")
public class ToolController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolController.class);

    @Autowired
    private ToolUtils toolUtils;

    /**
     * Get all available tools
     *
     * @return List of tools
     */
    @GetMapping
    public ResponseEntity<List<JSONObject>> getAvailableTools() {
        try {
            LOGGER.debug("Getting all available tools");
            // The returned list is sent as the response body without change.
            List<JSONObject> availableTools = toolUtils.getAvailableTools(0L);
            List<ToolDTO> tools = new ArrayList<>();
            
            LOGGER.info("Retrieved {} available tools. {}", tools.size(), availableTools);
            return ResponseEntity.ok(availableTools);
        } catch (Exception e) {
            LOGGER.error("Error getting available tools: {}", e.getMessage(), e);
            // Any exception, including one from ToolUtils, is logged with its stack trace and
            // answered with status 500 and an empty body, so callers see no error detail.
            return ResponseEntity.internalServerError().build();
        }
    }

}
