/*
 * Holds the single platform scoring manager a subclass assigns, which reports a risk score and
 * level; getInstance throws IllegalStateException until it is assigned.
 */
package com.cyvevex.dp4mobile.common.managers;

/**
 * Scoring manager.
 */
public abstract class AbstractScoringManager {
	/**
	 * Instance of the scoring manager for the current platform. Must be set by the child class.
	 */
	protected static AbstractScoringManager instance = null;
	
	public static AbstractScoringManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractScoringManager not initialized");
		}
		
		return instance;
	}
	
	/**
	 * @return the risk score
	 */
	public abstract int getRiskScore();
 
	/**
	 * @return the risk level
	 */
	public abstract String getRiskLevel();
}
