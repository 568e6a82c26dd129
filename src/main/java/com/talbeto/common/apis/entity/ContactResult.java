package com.talbeto.common.apis.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ContactResult {
    /** One page of changed contacts (sync). */
    private List<ContactSyncItemDto> list = new ArrayList<>();
    /** More pages remain after this one. */
    private boolean pending;
    /** JSON of the one contact that add/detail/update/delete touched. */
    private String response;
}
