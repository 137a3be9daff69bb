/*
 * Describes what a return to a chosen node must account for: the target node, and each converging
 * parallel gateway after it together with the last nodes of its other incoming branches. Callers
 * create it with the target node and then call addGateway once for each gateway they find.
 */
package com.lorrorix.camunda.process.service;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.camunda.bpm.model.bpmn.instance.FlowNode;

/**
 * 退回到指定节点时，目标节点之后汇聚的并行网关及其其他分支
 */
@Data
public class SpecifyNodeApprovalGateWay {

    /**
     * 目标驳回节点
     */
    private FlowNode baseNode;

    /**
     * 目标节点之后汇聚的并行网关（按查找顺序）
     */
    private List<Gateway> gatewayList = new ArrayList<>();

    public SpecifyNodeApprovalGateWay(FlowNode baseNode) {
        this.baseNode = baseNode;
    }

    /**
     * Appends, so gatewayList keeps the order in which gateways were added.
     */
    public void addGateway(List<FlowNode> otherWayList, FlowNode gatewayNode) {
        gatewayList.add(new Gateway(otherWayList, gatewayNode));
    }

    @Data
    @AllArgsConstructor
    public static class Gateway {
        /**
         * 汇入该网关的其他分支的末节点
         */
        private List<FlowNode> otherWayList;
        /**
         * 汇聚的并行网关
         */
        private FlowNode gatewayNode;
    }
}
