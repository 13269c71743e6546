/*
 * Exposes read-only HTTP endpoints under /processengine/management that return process summaries
 * as ProcessBasicView projections. Each handler passes straight to the management service and
 * wraps the result in a 200 response.
 */
package com.tellario.processmanagement.controller;

import com.tellario.processmanagement.projection.ProcessBasicView;
import com.tellario.processmanagement.service.IkonProcessManagementService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/processengine/management")
public class IkonProcessManagementController {


  @Autowired
  private IkonProcessManagementService processManagementService;

  //Get all the processes
  @GetMapping("/process")
  public ResponseEntity<List<ProcessBasicView>> getAllProcess() {
    return ResponseEntity.ok(processManagementService.getAllProcesses());
  }

  /**
   * Always answers 200 with whatever the service returns for the id. A path segment that is not a
   * valid UUID fails conversion, so this method never runs for it.
   */
  @GetMapping("/process/{processId}")
  public ResponseEntity<ProcessBasicView> getProcessById(@PathVariable final UUID processId) {
    return ResponseEntity.ok(processManagementService.getProcessById(processId));
  }

}
