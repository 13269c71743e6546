/*
 * Exposes runtime endpoints that start a process instance and list a process's instances. Each
 * handler parses the Authorization header into a user token context and takes the active account
 * id from it. It then passes that account id and the path's process id to the runtime service.
 * Starting an instance also uses the caller's user id and the request body's fields.
 */
package com.tellario.processmanagement.controller;

import com.tellario.processmanagement.dto.request.ProcessInstanceStartRequestDto;
import com.tellario.processmanagement.service.IkonProcessRuntimeService;
import com.tellario.webservice.security.IkonJwtTokenUtil;
import com.tellario.webservice.security.IkonUserTokenContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/processengine/runtime")
public class IkonProcessRuntimeController {

  @Autowired
  private IkonProcessRuntimeService processRuntimeService;

  @PostMapping("/process/{processId}/start-instance")
  public ResponseEntity<Void> startProcessInstance(@RequestHeader(HttpHeaders.AUTHORIZATION) String accessToken,
    @PathVariable final UUID processId,
    @RequestBody ProcessInstanceStartRequestDto requestDto) throws Exception {
    IkonUserTokenContext context = IkonJwtTokenUtil.withUserToken(accessToken);
    UUID accountId = context.getActiveAccountId();
    UUID userId = context.getUserId();
    // The body fields are handed on unchanged. Data or identifier fields left out of the JSON
    // arrive as null, and the service must cope with that.
    processRuntimeService.startProcess(processId,
      accountId,
      userId,
      requestDto.getData(),
      requestDto.getProcessInstanceIdentifierFields());

    // Success is an empty 200 body. Any exception from token parsing or the service propagates,
    // because the method declares throws Exception.
    return ResponseEntity.ok().build();
  }

  /**
   * When the query parameter is absent, allInstances defaults to false. Only the account id, not
   * the user id, is read from the token for this listing.
   */
  @GetMapping("/process/{processId}/instance")
  public ResponseEntity<List<Map<String, Object>>> getAllProcessInstances(@RequestHeader(HttpHeaders.AUTHORIZATION) String accessToken,
    @PathVariable final UUID processId,
    @RequestParam(required = false, defaultValue = "false") boolean allInstances) {
    IkonUserTokenContext context = IkonJwtTokenUtil.withUserToken(accessToken);
    UUID accountId = context.getActiveAccountId();
    return ResponseEntity.ok(processRuntimeService.getMyInstances(processId, accountId, allInstances));
  }

}
