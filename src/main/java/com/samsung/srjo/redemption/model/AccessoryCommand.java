/*
 * Holds one command record that Jackson maps to short JSON keys: cmdid, iid and cmd, with the
 * response read from r. One constructor builds a command from its id, item and text; another pairs
 * a response with its command.
 */
package com.samsung.srjo.redemption.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;

public class AccessoryCommand {
    private String commandId;
    private String itemId;
    private String command;
    private String response;

	public AccessoryCommand() {
	}

	public AccessoryCommand(String commandId, String itemId,
			String command) {
		this.commandId = commandId;
		this.itemId = itemId;
		this.command = command;
	}

    /**
     * Leaves commandId and itemId null; only the response and command are set.
     */
    public AccessoryCommand(String response, String cmd) {
        this.response = response;
        this.command = cmd;
    }

    public String getResponse() {
        return response;
    }

    @JsonProperty("r")
    @JsonRawValue
    public void setResponse(String response) {
        this.response = response;
    }

    @JsonProperty("cmdid")
    public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	@JsonProperty("iid")
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@JsonProperty("cmd")
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * The response field is left out of this string.
	 */
	@Override
	public String toString() {
        return "AccessoryCommand{" +
                "commandId=" + commandId +
                ", itemId=" + itemId +
                ", command='" + command + '\'' +
                '}';
	}
}
