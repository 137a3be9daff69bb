/*
 * Manages the life cycle of edited method-graph versions. createDraft inserts a DRAFT and saveEdit
 * changes only DRAFT content; publish validates against the base graph, writes a runnable module
 * row, switches off other enabled versions for the same project and method key, marks this one
 * PUBLISHED and enabled, then refreshes the runtime binding. disable turns PUBLISHED into DISABLED
 * and evicts the binding, and enable turns DISABLED back into PUBLISHED with a refresh. The three
 * status changes are @Transactional; createDraft and saveEdit are not.
 */
package com.lorrorix.visualization.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.dao.LowcodeBaseModuleDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualEditVersionDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dto.command.EditVersionCreateCommand;
import com.lorrorix.visualization.dto.command.EditVersionUpdateCommand;
import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.enums.EditStatus;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.manager.EditVersionValidateManager;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.service.LowcodeCodeVisualEditVersionService;
import com.lorrorix.visualization.service.LowcodeCodeVisualRuntimeBindingService;
import com.lorrorix.visualization.util.IdUtil;
import com.lorrorix.visualization.vo.EditVersionVO;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LowcodeCodeVisualEditVersionServiceImpl implements LowcodeCodeVisualEditVersionService {

    private static final Logger log = LoggerFactory.getLogger(LowcodeCodeVisualEditVersionServiceImpl.class);

    @Autowired
    private LowcodeCodeVisualEditVersionDao lowcodeCodeVisualEditVersionDao;

    @Autowired
    private LowcodeCodeVisualGraphStoreDao lowcodeCodeVisualGraphStoreDao;

    @Autowired
    private EditVersionValidateManager editVersionValidateManager;

    /**
     * Notified after every status change so the runtime binding follows the enabled version:
     * refresh after publish and enable, evict after disable.
     */
    @Autowired
    private LowcodeCodeVisualRuntimeBindingService lowcodeCodeVisualRuntimeBindingService;

    /**
     * Receives the module row written during publish.
     */
    @Autowired
    private LowcodeBaseModuleDao lowcodeBaseModuleDao;

    @Override
    public EditVersionVO createDraft(EditVersionCreateCommand command, Long userId) {
        LowcodeCodeVisualEditVersionEntity entity = new LowcodeCodeVisualEditVersionEntity();
        // The primary key comes from IdUtil rather than from the database.
        entity.setId(IdUtil.nextId());
        entity.setProjectId(command.getProjectId());
        entity.setMethodKey(command.getMethodKey());
        entity.setGraphType(command.getGraphType());
        entity.setBaseGraphId(command.getBaseGraphId());
        entity.setBaseParseVersion(command.getBaseParseVersion());
        // Takes the first 16 hex characters of a dash-free random UUID (32 in total); the same
        // string later becomes the module_code in saveModule.
        entity.setEditedVersion(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // A new draft starts unpublished with enabledFlag 0, so it is never picked up as the
        // enabled version until publish.
        entity.setEditStatus(EditStatus.DRAFT.name());
        entity.setPublishStatus("UNPUBLISHED");
        entity.setEnabledFlag(0);
        // A null graph JSON or description is stored as an empty string, and the diff starts as an
        // empty JSON object.
        entity.setEditedGraphJson(command.getEditedGraphJson() != null ? command.getEditedGraphJson() : "");
        entity.setDiffJson("{}");
        entity.setVersionDesc(command.getVersionDesc() != null ? command.getVersionDesc() : "");
        entity.setEditor(userId);
        // 0 means no publisher yet; publish overwrites it with the publishing user.
        entity.setPublishUser(0L);
        entity.setCreateUser(userId);
        entity.setGmtCreate(new Date());
        entity.setModifiedUser(userId);
        entity.setGmtModified(new Date());
        entity.setValid(0);

        lowcodeCodeVisualEditVersionDao.insert(entity);
        // The view is built from the in-memory entity just inserted, without reading it back.
        return toVO(entity);
    }

    @Override
    public void saveEdit(EditVersionUpdateCommand command, Long userId) {
        LowcodeCodeVisualEditVersionEntity record = lowcodeCodeVisualEditVersionDao.findById(command.getId());
        if (record == null) {
            // A missing id throws IllegalArgumentException; a wrong status throws
            // IllegalStateException.
            throw new IllegalArgumentException("Edit version not found: " + command.getId());
        }
        if (!EditStatus.DRAFT.name().equals(record.getEditStatus())) {
            throw new IllegalStateException("Only DRAFT versions can be edited");
        }
        // The graph JSON is taken as given, with no default, while a null diff resets to "{}" and
        // a null description keeps the stored one.
        record.setEditedGraphJson(command.getEditedGraphJson());
        record.setDiffJson(command.getDiffJson() != null ? command.getDiffJson() : "{}");
        record.setVersionDesc(command.getVersionDesc() != null ? command.getVersionDesc() : record.getVersionDesc());
        record.setModifiedUser(userId);
        lowcodeCodeVisualEditVersionDao.updateContent(record);
    }

    @Transactional
    @Override
    public void publish(Long id, Long userId) {
        // State rule: only DRAFT can be published, only PUBLISHED disabled, and only DISABLED
        // enabled.
        LowcodeCodeVisualEditVersionEntity record = lowcodeCodeVisualEditVersionDao.findById(id);
        if (record == null) {
            throw new IllegalArgumentException("Edit version not found: " + id);
        }
        if (!EditStatus.DRAFT.name().equals(record.getEditStatus())) {
            throw new IllegalStateException("Only DRAFT versions can be published");
        }

        // Validate before publish
        LowcodeCodeVisualGraphStoreEntity originalGraph = lowcodeCodeVisualGraphStoreDao.findByGraphId(
                record.getProjectId(), record.getBaseGraphId());
        EditVersionValidateManager.ValidationResult validationResult =
                editVersionValidateManager.validate(originalGraph, record.getEditedGraphJson());
        // On failure nothing has been written yet; all validator errors are joined with "; " into
        // one exception message.
        if (!validationResult.isValid()) {
            throw new IllegalStateException("Edited graph validation failed: "
                    + String.join("; ", validationResult.getErrors()));
        }
        // Runs before any status change; if building or inserting the module throws, publish stops
        // with a runtime exception and the transaction rolls back, so no other version has been
        // disabled.
        saveModule(record);

        // This id is excluded, so every other enabled version of the same project and method key
        // is switched off before this one is marked enabled.
        lowcodeCodeVisualEditVersionDao.disableOtherEnabled(
                record.getProjectId(), record.getMethodKey(), id, userId);
        record.setEditStatus(EditStatus.PUBLISHED.name());
        record.setPublishStatus("PUBLISHED");
        record.setEnabledFlag(1);
        record.setPublishUser(userId);
        record.setPublishTime(new Date());
        record.setModifiedUser(userId);
        // The runtime refresh comes only after the status row is written.
        lowcodeCodeVisualEditVersionDao.updateStatus(record);

        lowcodeCodeVisualRuntimeBindingService.refresh(record.getProjectId(), record.getMethodKey());
        log.info("Published edit version {} for methodKey={}", id, record.getMethodKey());
    }

    @Transactional
    @Override
    public void enable(Long id, Long userId) {
        LowcodeCodeVisualEditVersionEntity record = lowcodeCodeVisualEditVersionDao.findById(id);
        if (record == null) {
            throw new IllegalArgumentException("Edit version not found: " + id);
        }
        // Re-enabling goes back to PUBLISHED without touching publishUser or publishTime, which
        // keep the values from the original publish.
        if (!EditStatus.DISABLED.name().equals(record.getEditStatus())) {
            throw new IllegalStateException("Only DISABLED versions can be enabled");
        }
        // Same exclusive switch as in publish: other enabled versions for the key are turned off
        // first.
        lowcodeCodeVisualEditVersionDao.disableOtherEnabled(
                record.getProjectId(), record.getMethodKey(), id, userId);
        record.setEditStatus(EditStatus.PUBLISHED.name());
        record.setPublishStatus("PUBLISHED");
        record.setEnabledFlag(1);
        record.setModifiedUser(userId);
        lowcodeCodeVisualEditVersionDao.updateStatus(record);

        lowcodeCodeVisualRuntimeBindingService.refresh(record.getProjectId(), record.getMethodKey());
        log.info("Enabled edit version {} for methodKey={}", id, record.getMethodKey());
    }

    @Transactional
    @Override
    public void disable(Long id, Long userId) {
        LowcodeCodeVisualEditVersionEntity record = lowcodeCodeVisualEditVersionDao.findById(id);
        if (record == null) {
            throw new IllegalArgumentException("Edit version not found: " + id);
        }
        if (!EditStatus.PUBLISHED.name().equals(record.getEditStatus())) {
            throw new IllegalStateException("Only PUBLISHED versions can be disabled");
        }

        // publishStatus is left as "PUBLISHED"; only editStatus and enabledFlag mark the version
        // as off.
        record.setEditStatus(EditStatus.DISABLED.name());
        record.setEnabledFlag(0);
        record.setModifiedUser(userId);
        lowcodeCodeVisualEditVersionDao.updateStatus(record);

        // Evicts rather than refreshes, since after this call this version is no longer enabled
        // for the key.
        lowcodeCodeVisualRuntimeBindingService.evict(record.getProjectId(), record.getMethodKey());
        log.info("Disabled edit version {} for methodKey={}", id, record.getMethodKey());
    }

    /**
     * Makes the published version runnable as module {@code editedVersion} of its project (run by the
     * runtime binding's interceptor): its component nodes become steps in the edge order from BEGIN to END.
     */
    private void saveModule(LowcodeCodeVisualEditVersionEntity record) {
        // Assumes the edited JSON parses to a graph with node and edge lists; parse or null errors
        // surface as runtime exceptions inside the publish transaction.
        MethodFlowGraph graph = JSON.parseObject(record.getEditedGraphJson(), MethodFlowGraph.class);
        JSONArray steps = new JSONArray();
        Deque<String> next = new ArrayDeque<>();
        // Breadth-first walk seeded with every BEGIN node and following edges by source id.
        graph.getNodes().stream().filter(n -> n.getNodeType() == NodeType.BEGIN).forEach(n -> next.add(n.getId()));
        Set<String> seen = new HashSet<>();
        while (!next.isEmpty()) {
            String id = next.poll();
            // The seen set stops revisits, so cycles terminate and a node reached by two paths
            // yields a single step.
            if (!seen.add(id)) {
                continue;
            }
            for (FlowNode node : graph.getNodes()) {
                // Each dequeued id scans the whole node list; only nodes whose type reports
                // isComponentType become steps, so BEGIN and END add steps only if their type
                // does. For BEGIN→A, BEGIN→B, A→C with component nodes A, B and C, the steps come
                // out as A, B, C.
                if (id.equals(node.getId()) && node.getNodeType() != null && node.getNodeType().isComponentType()) {
                    ProcessNodeMeta meta = node.getProcessNodeMeta();
                    // An ordered fastjson object, so each step serializes with "name" before
                    // "conf".
                    JSONObject step = new JSONObject(true);
                    // The component type from the process metadata wins; the node's own component
                    // type is the fallback.
                    step.put("name", meta != null && meta.getComponentType() != null ? meta.getComponentType() : node.getComponentType());
                    // The step config is the parsed stepConfJson, or an empty object when the
                    // metadata or its config is absent.
                    step.put("conf", meta != null && meta.getStepConfJson() != null ? JSON.parseObject(meta.getStepConfJson()) : new JSONObject());
                    steps.add(step);
                }
            }
            // Nodes not reachable from a BEGIN node are never queued and therefore never become
            // steps.
            graph.getEdges().stream().filter(e -> id.equals(e.getSourceId())).forEach(e -> next.add(e.getTargetId()));
        }
        try {
            // One row per publish: the project id, the draft's editedVersion as module_code, the
            // ordered steps as a JSON array string, and valid set to 0.
            lowcodeBaseModuleDao.insert(DbEntity.create("lowcode_base_module").set("project_id", record.getProjectId())
                    .set("module_code", record.getEditedVersion()).set("process_conf", steps.toJSONString()).set("valid", 0));
        } catch (BizException e) {
            // Rethrown as IllegalStateException with the same message and the original as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public List<EditVersionVO> listByMethodKey(Long projectId, String methodKey) {
        List<LowcodeCodeVisualEditVersionEntity> entities =
                lowcodeCodeVisualEditVersionDao.findByMethodKey(projectId, methodKey);
        // Views are returned in the DAO's order, one per entity.
        return entities.stream().map(this::toVO).collect(Collectors.toList());
    }

    /**
     * Copies fields one to one; createUser, modifiedUser and valid are not carried into the view.
     */
    private EditVersionVO toVO(LowcodeCodeVisualEditVersionEntity entity) {
        EditVersionVO vo = new EditVersionVO();
        vo.setId(entity.getId());
        vo.setProjectId(entity.getProjectId());
        vo.setMethodKey(entity.getMethodKey());
        vo.setGraphType(entity.getGraphType());
        vo.setBaseGraphId(entity.getBaseGraphId());
        vo.setBaseParseVersion(entity.getBaseParseVersion());
        vo.setEditedVersion(entity.getEditedVersion());
        vo.setEditStatus(entity.getEditStatus());
        vo.setPublishStatus(entity.getPublishStatus());
        vo.setEnabledFlag(entity.getEnabledFlag());
        vo.setEditedGraphJson(entity.getEditedGraphJson());
        vo.setDiffJson(entity.getDiffJson());
        vo.setVersionDesc(entity.getVersionDesc());
        vo.setEditor(entity.getEditor());
        vo.setPublishUser(entity.getPublishUser());
        vo.setPublishTime(entity.getPublishTime());
        vo.setGmtCreate(entity.getGmtCreate());
        vo.setGmtModified(entity.getGmtModified());
        return vo;
    }
}
