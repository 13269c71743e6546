/*
 * Maps one row of the ikon_app_process table: a process definition's name, version, owning
 * software id, model text and flags, plus details of its deployment.
 */
package com.tellario.processmanagement.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "ikon_app_process")
public class IkonProcessEntity {
  /**
   * processId alone is the primary key, so rows with the same name and different versions must
   * carry different ids.
   */
  @Id
  private UUID processId;
  @Column(nullable = false)
  private int version;
  @Column(nullable = false)
  private String processName;
  @Column(nullable = false)
  private UUID softwareId;
  @Column(columnDefinition = "TEXT")
  private String processModel;
  @Column(nullable = false)
  private boolean sharedProcess;
  @Column(nullable = false)
  private boolean instanceLockNeeded;
  @Column(nullable = false)
  private boolean active;

  /**
   * The deployment fields have no nullable=false constraint, unlike the fields above, so they can
   * stay null while a process has not been deployed.
   */
  private String deploymentId;

  @Column(columnDefinition = "TEXT")
  private String deploymentBpmn;
  private LocalDateTime deployedOn;
}
