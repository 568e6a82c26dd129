/*
 * Answer of the version request; Lombok adds accessors for the version string.
 */
package com.talbeto.common.apis.entity;

import lombok.Data;

@Data
public class AppVerResult {
    private String version;
}
