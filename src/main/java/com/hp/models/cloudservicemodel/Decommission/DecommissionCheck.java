/*
 * Holds the result of a decommission check: a stage string, stand-alone messages keyed by string,
 * and a list of warnings.
 */
package com.hp.models.cloudservicemodel.Decommission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecommissionCheck {

	public String stage;
	/**
	 * Both collections start empty, so the getters return empty collections rather than null until
	 * the fields are reassigned.
	 */
	public Map<String,StandAloneMessage> standAloneMessages = new HashMap<String,StandAloneMessage>();
	public List<Warning> warnings = new ArrayList<Warning>();
	
	public String getStage (){
		return stage;
	}
	
	public Map<String,StandAloneMessage> getStandAloneMessages (){
		return standAloneMessages;
	}
	
	public List<Warning> getWarnings (){
		return warnings;
	}
	
	public void setStage (String stage){
		this.stage = stage;
	}
	
	
}
