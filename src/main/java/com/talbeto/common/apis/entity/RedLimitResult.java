/*
 * Holds the limit settings the redlimit request returns. Boxed fields stay null when the server
 * omits them, and Lombok adds the accessors.
 */
package com.talbeto.common.apis.entity;

import lombok.Data;

@Data
public class RedLimitResult {
    private String first_cpm;
    private Integer active_count;
    private String pay_limit;
    private Integer login_count;
    private Integer reg_count;
    private Integer key_count;
    private String young_game_prompt;
    private Boolean contentFilter;
    private Boolean dictionary;
}
