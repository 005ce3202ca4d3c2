package fr.alnelin.catalog.objects;

/**
 * One binding of a description: the event that triggers it, the action it runs and on which
 * object, whether the action's queue waits for its end, and the action's fixed params.
 */
public class ActionDescInfo {

	private String triggerType;
	private String actionName;
	private String targetId;
	private boolean confirmation;
	private String params;

	public ActionDescInfo(String triggerType, String actionName, String targetId, boolean confirmation, String params) {
		this.triggerType = triggerType;
		this.actionName = actionName;
		this.targetId = targetId;
		this.confirmation = confirmation;
		this.params = params;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public String getActionName() {
		return actionName;
	}

	public String getTargetId() {
		return targetId;
	}

	public boolean getConfirmation() {
		return confirmation;
	}

	public String getParams() {
		return params;
	}
}
