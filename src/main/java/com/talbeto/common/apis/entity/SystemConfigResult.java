package com.talbeto.common.apis.entity;

import com.talbeto.common.manager.vo.Pos;

import java.util.Map;

import lombok.Data;

@Data
public class SystemConfigResult {
    /** Ad positions by name. */
    private Map<String, Pos> position;
    /** Seconds the config stays fresh. */
    private long config_refresh;

    public Pos getPos(String name) {
        return position == null ? null : position.get(name);
    }
}
