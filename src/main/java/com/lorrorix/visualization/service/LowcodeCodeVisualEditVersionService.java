/*
 * Declares the life cycle of edited method graphs: create a draft, save edits, publish, enable and
 * disable by id on behalf of a user, and list a project's versions for one method key.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.dto.command.EditVersionCreateCommand;
import com.lorrorix.visualization.dto.command.EditVersionUpdateCommand;
import com.lorrorix.visualization.vo.EditVersionVO;

import java.util.List;

public interface LowcodeCodeVisualEditVersionService {

    EditVersionVO createDraft(EditVersionCreateCommand command, Long userId);

    void saveEdit(EditVersionUpdateCommand command, Long userId);

    void publish(Long id, Long userId);

    void enable(Long id, Long userId);

    void disable(Long id, Long userId);

    List<EditVersionVO> listByMethodKey(Long projectId, String methodKey);

}
