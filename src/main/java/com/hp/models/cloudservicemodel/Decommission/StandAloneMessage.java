/*
 * Plain holder for a stand-alone message's title, text, caption and cancel strings; it has getters
 * but no setters.
 */
package com.hp.models.cloudservicemodel.Decommission;

public class StandAloneMessage {
	public String title;
	public String text;
	public String caption;
	public String cancel;

	public String getCancel() {
		return cancel;
	}

	public String getCaption() {
		return caption;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

}
