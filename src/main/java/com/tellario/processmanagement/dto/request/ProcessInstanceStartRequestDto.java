/*
 * Carries the JSON body for starting a process instance: a map of instance data and a string of
 * identifier fields. Lombok generates its accessors, builder and constructors.
 */
package com.tellario.processmanagement.dto.request;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessInstanceStartRequestDto {
  private Map<String,Object> data;
  private String processInstanceIdentifierFields;
}
