package com.ralvelix.umarksdk.bean;

/**
 * A game role as the role reports send it.
 */
public class RoleInfo {
    public String playerId;
    public String playerName;
    public String areaId;
    public String areaName;
    public String serverId;
    public String serverName;
    public String childChannel;
    /**
     * eventTime is sent as given; no format is checked here. isTest goes out as "0" or "1".
     */
    public String eventTime;
    /** 0 no, 1 yes. */
    public int isTest;
}
